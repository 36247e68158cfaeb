/*
 * Returns the component of the first package in VirtualLauncher's map priority list that has a
 * launch intent, or null when none has one.
 */
package io.github.lantevik.carptocar.launcher

import android.content.ComponentName
import android.content.Context

/** 默认地图：按 [VirtualLauncher.MAP_PACKAGES_PRIORITY] 取第一个已安装的地图应用。 */
object DefaultMapPrefs {
    fun resolve(context: Context): ComponentName? {
        val pm = context.packageManager
        return VirtualLauncher.MAP_PACKAGES_PRIORITY.firstNotNullOfOrNull { pm.getLaunchIntentForPackage(it)?.component }
    }
}
