package io.github.lantevik.carptocar.launcher

import android.content.ComponentName
import android.content.Context

/** 每个应用是否启动到超采样屏（默认是）。 */
object SupersamplePrefs {
    fun shouldSupersample(context: Context, component: ComponentName): Boolean =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getBoolean("supersample_${component.packageName}", true)
}
