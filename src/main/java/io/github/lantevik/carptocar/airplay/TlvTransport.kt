package io.github.lantevik.carptocar.airplay

import java.io.IOException

/**
 * TLV8 交换通道：把 TLV 请求体发往指定路径，返回响应体。
 */
interface TlvTransport {

    /**
     * 向 [path] 发送 [body]，返回 TLV8 响应体。
     *
     * @throws java.io.IOException 通信失败
     */
    @Throws(IOException::class)
    fun exchange(path: String, body: ByteArray): ByteArray
}
