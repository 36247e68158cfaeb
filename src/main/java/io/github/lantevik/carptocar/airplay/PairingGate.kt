package io.github.lantevik.carptocar.airplay

/** 闸门给配对重试层的指令。 */
enum class PairingGate {
    /** 正常走配对流程。 */
    NORMAL,

    /** 同一接收端近期有确定性拒绝记录：本次连接跳过配对。 */
    SKIP_SETUP,
}
