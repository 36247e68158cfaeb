/*
 * Holds three volatile flags shared across the process, readable and writable from any thread.
 */
package io.github.lantevik.carptocar.bt

/** 进程内共享的会话状态标志。*/
object BtSessionGate {
    @Volatile var sessionActive = false

    @Volatile var inboundActive = false

    @Volatile var targetSoftFallback = false
}
