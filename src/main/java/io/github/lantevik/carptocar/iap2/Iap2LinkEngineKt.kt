@file:JvmName("Iap2LinkEngineKt")

package io.github.lantevik.carptocar.iap2

/** 手机声明的发送侧在飞消息上限。 */
private const val PHONE_DECLARED_MAX_OUTGOING = 127
