package io.github.lantevik.carptocar.carlife

// 车机上报的当前播放元数据
data class CarLifeMediaInfo(
    val source: String,
    val song: String,
    val artist: String,
    val album: String,
    val albumArt: ByteArray?,
    val duration: Int,
    val playlistNum: Int,
    val songId: String,
    val mode: Int,
)
