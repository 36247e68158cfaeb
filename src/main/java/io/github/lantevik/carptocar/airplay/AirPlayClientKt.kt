package io.github.lantevik.carptocar.airplay

import kotlin.time.Duration.Companion.seconds

/**
 * Retry delay in milliseconds after a failed pairing attempt: longer when the failure message
 * mentions a `403`.
 */
fun pairingRetryBackoffMs(failureMessage: String): Long =
    if (failureMessage.contains("403")) 5.seconds.inWholeMilliseconds else 500L
