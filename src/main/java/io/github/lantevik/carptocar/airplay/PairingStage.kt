/*
 * Each handshake stage, with its HTTP request path and display label.
 */
package io.github.lantevik.carptocar.airplay

/** 配对握手阶段及其 HTTP 路径。 */
enum class PairingStage(val path: String, val label: String) {
    PAIR_SETUP("/pair-setup", "pair-setup"),
    PAIR_VERIFY("/pair-verify", "pair-verify"),
}
