@file:JvmName("AppOrientationCompatKt")

package io.github.lantevik.carptocar.launcher.settings

import io.github.lantevik.carptocar.launcher.settings.AppOrientationCompat.WriteResult

/**
 * Classifies the output of a failed `am compat` write: the known permanent
 * rejections are [WriteResult.UNSUPPORTED], anything else is [WriteResult.FAILED].
 */
fun classifyCompatFailure(output: String): WriteResult = when {
    "non-debuggable app and user build" in output ||
        "default enabled/disabled change on a user build" in output ||
        "is not known yet" in output -> WriteResult.UNSUPPORTED
    else -> WriteResult.FAILED
}
