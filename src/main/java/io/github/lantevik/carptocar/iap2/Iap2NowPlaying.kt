package io.github.lantevik.carptocar.iap2

/**
 * Builds the CSM body of iAP2 message `0x5001` `NowPlayingUpdate`.
 */
object Iap2NowPlaying {

    // Media item sub-parameter IDs (within group 0).
    private const val MI_TITLE = 1
    private const val MI_DURATION_MS = 4
    private const val MI_ARTIST = 12
    private const val MI_ALBUM = 6

    // Playback sub-parameter IDs (within group 1).
    private const val PB_STATUS = 0          // 0 stopped, 1 playing, 2 paused
    private const val PB_ELAPSED_MS = 1
    private const val PB_SHUFFLE_MODE = 5
    private const val PB_REPEAT_MODE = 6
    private const val PB_APP_NAME = 7

    // Top-level parameter group IDs.
    private const val GROUP_MEDIA_ITEM = 0
    private const val GROUP_PLAYBACK = 1

    /**
     * np.status goes into PB_STATUS unchecked, so only these values match the documented codes.
     */
    const val STATUS_STOPPED = 0
    const val STATUS_PLAYING = 1
    const val STATUS_PAUSED = 2

    /** Encodes [np] as a full `NowPlayingUpdate` message (header + body). */
    fun encode(np: CarPlayNowPlaying): ByteArray =
        Iap2Csm.encode(Iap2MessageIds.NOW_PLAYING_UPDATE, body(np))

    /** The CSM parameters only (no message header). */
    fun body(np: CarPlayNowPlaying): ByteArray {
        // Null text fields are sent as empty strings, so all four media-item parameters are always
        // present.
        val mediaItem = Iap2Csm.string(MI_TITLE, np.title ?: "") +
            Iap2Csm.u32(MI_DURATION_MS, np.durationMs.toLong()) +
            Iap2Csm.string(MI_ARTIST, np.artist ?: "") +
            Iap2Csm.string(MI_ALBUM, np.album ?: "")

        val playback = Iap2Csm.u8(PB_STATUS, np.status) +
            Iap2Csm.u32(PB_ELAPSED_MS, np.elapsedMs.toLong()) +
            Iap2Csm.u8(PB_SHUFFLE_MODE, np.shuffleMode) +
            Iap2Csm.u8(PB_REPEAT_MODE, np.repeatMode) +
            Iap2Csm.string(PB_APP_NAME, np.appName ?: "")

        // Group IDs 0 and 1 reuse numbers that are also sub-parameter IDs. IDs are distinct only
        // within their own level. The media item always comes before playback.
        return Iap2Csm.param(GROUP_MEDIA_ITEM, mediaItem) +
            Iap2Csm.param(GROUP_PLAYBACK, playback)
    }
}
