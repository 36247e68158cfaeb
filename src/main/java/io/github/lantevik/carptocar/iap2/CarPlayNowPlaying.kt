package io.github.lantevik.carptocar.iap2

/** CarPlay 当前播放信息。 */
data class CarPlayNowPlaying(
    val title: String?, val artist: String?, val album: String?,
    val durationMs: Int, val status: Int, val elapsedMs: Int,
    val shuffleMode: Int = 0, val repeatMode: Int = 0, val appName: String?,
)
