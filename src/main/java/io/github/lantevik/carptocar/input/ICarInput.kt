package io.github.lantevik.carptocar.input

import android.view.Surface

/** 受信输入/虚拟屏服务：向指定屏注入触点，并创建、释放、改尺寸虚拟屏。 */
interface ICarInput {
    fun pointerDown(display: Int, x: Int, y: Int): Boolean
    fun pointerMove(display: Int, x: Int, y: Int): Boolean
    fun pointerUp(display: Int, x: Int, y: Int): Boolean
    /** Returns the new display id, or a negative value when the display could not be made. */
    fun createDisplay(name: String, width: Int, height: Int, dpi: Int, surface: Surface, flag: Boolean): Int
    fun releaseDisplay(id: Int)
    fun resizeDisplay(id: Int, width: Int, height: Int, dpi: Int): Boolean
}
