/*
 * Lets a frame source draw into a given Surface, with attach reporting success.
 */
package io.github.lantevik.carptocar.capture

import android.view.Surface

/** 画面来源抽象：把画面输出到给定 Surface。 */
interface ScreenSource {
    val name: String
    fun attach(surface: Surface, width: Int, height: Int, densityDpi: Int): Boolean
    fun detach()
    fun release()
}
