/*
 * Adapts the VirtualLauncher singleton to ScreenSource. attach first detaches any earlier output,
 * then hands the surface to VirtualLauncher and keeps its appDisplayId on success or -1 on
 * failure. detach and release both tear down and reset the id.
 */
package io.github.lantevik.carptocar.capture

import android.content.Context
import android.view.Surface
import io.github.lantevik.carptocar.launcher.VirtualLauncher

/** 隐形屏 [ScreenSource]：包装现有 [VirtualLauncher] 单例。 */
class HiddenDisplaySource(
    private val context: Context,
    private val log: (String) -> Unit = {},
) : ScreenSource {

    override val name: String = "隐形屏"

    override fun attach(surface: Surface, width: Int, height: Int, densityDpi: Int): Boolean {
        detach()
        return VirtualLauncher.attach(context, surface, width, height, densityDpi, log).also { ok ->
            displayId = if (ok) VirtualLauncher.appDisplayId else -1
        }
    }

    override fun detach() {
        VirtualLauncher.detach()
        displayId = -1
    }

    override fun release() = detach()

    // Holds -1 while nothing is attached; only a successful attach stores a real display id.
    var displayId: Int = -1
        private set
}
