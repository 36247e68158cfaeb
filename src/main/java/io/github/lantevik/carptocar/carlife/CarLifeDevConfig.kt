/*
 * Writes a vehicle flag file and a fixed video_config.json into /sdcard/BaiduCarlife, and revoke
 * removes only the flag. Both return a readable status string instead of throwing, because
 * runCatching turns any exception into a failure message. provision first requires the all-files
 * storage permission, which hasPermission treats as missing if the query itself throws.
 */
package io.github.lantevik.carptocar.carlife

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * 百度 CarLife 调试开关：在 /sdcard/BaiduCarlife 下写入 vehicle 标记文件与 video_config.json。
 *
 * video_config.json 的 i-frame-interval = I 帧间隔（秒），此处置 1。
 *
 * 依赖「所有文件访问」（MANAGE_EXTERNAL_STORAGE）权限。
 */
object CarLifeDevConfig {

    private const val DIR = "/sdcard/BaiduCarlife"
    private const val FLAG_FILE = "vehicle"
    private const val CONFIG_FILE = "video_config.json"

    /** 是否已授予「所有文件访问」权限（查询失败视为未授权） */
    fun hasPermission(): Boolean =
        runCatching { Environment.isExternalStorageManager() }.getOrDefault(false)

    private const val CONFIG_JSON = "{\n  \"i-frame-interval\": 1\n}\n"

    /** 开通调试配置（写 vehicle + video_config.json）。需先授权。返回结果描述（给 UI 提示用） */
    fun provision(): String {
        if (!hasPermission()) return "CARLIFE: 画质配置跳过 —— 未授予「所有文件访问」权限"
        return runCatching {
            val dir = File(DIR)
            // runCatching is inline, so this return exits provision directly with its own message.
            if (!dir.exists() && !dir.mkdirs()) return "CARLIFE: 画质配置失败 —— 无法创建 /sdcard/BaiduCarlife"
            val flag = File(dir, FLAG_FILE)
            // An existing flag is left as it is, whatever its content.
            if (!flag.exists()) flag.writeText("dev\n")
            val config = File(dir, CONFIG_FILE)
            // The config is rewritten only if it is absent or its text differs, so repeated calls
            // leave a matching file untouched.
            if (!config.exists() || config.readText() != CONFIG_JSON) config.writeText(CONFIG_JSON)
            "CARLIFE: 画质配置已写入 /sdcard/BaiduCarlife（i-frame 1s）；实测码率/帧率由引擎决定，此配置不保证提升"
        }.getOrElse { "CARLIFE: 画质配置失败 —— ${it.javaClass.simpleName}: ${it.message}" }
    }

    /** 撤销调试开关（删 vehicle 文件）；video_config.json 不删。返回结果描述 */
    fun revoke(): String {
        return runCatching {
            val flag = File(DIR, FLAG_FILE)
            // A flag that still exists after a failed delete is reported separately from one that
            // was never there.
            if (flag.exists() && flag.delete()) {
                "CARLIFE: 已移除调试开关，CarLife 恢复默认档位（需重启 CarLife+）"
            } else if (flag.exists()) {
                "CARLIFE: 移除失败 —— 无法删除 ${flag.path}"
            } else {
                "CARLIFE: 调试开关本来就不存在"
            }
        }.getOrElse { "CARLIFE: 移除失败 —— ${it.message}" }
    }

    /** 本机尚未授权「所有文件访问」时返回 true（需引导授权） */
    fun requiresStorageAccess(context: Context): Boolean {
        // For any context with a package name, this reduces to the negation of hasPermission.
        return !hasPermission() && context.packageName.isNotEmpty()
    }
}
