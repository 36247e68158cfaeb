package io.github.lantevik.carptocar.launcher

/** 提示卡片对一次触点报告的处理结果。 */
enum class CardGesture { CONSUME, TAP, NOT_HANDLED }

/**
 * A press that starts on the visible card belongs to the card until it is lifted: its moves are
 * consumed, and lifting it on the card is a tap, anywhere else nothing. A press that started off
 * the card, or any touch while the card is hidden, goes on to the displays.
 */
fun resolveCardGesture(
    cardVisible: Boolean,
    cardPressed: Boolean,
    down: Boolean,
    hit: Boolean,
    pressedElsewhere: Boolean,
): CardGesture = when {
    !cardVisible -> CardGesture.NOT_HANDLED
    cardPressed && !down -> if (hit) CardGesture.TAP else CardGesture.CONSUME
    cardPressed -> CardGesture.CONSUME
    down && hit && !pressedElsewhere -> CardGesture.CONSUME
    else -> CardGesture.NOT_HANDLED
}
