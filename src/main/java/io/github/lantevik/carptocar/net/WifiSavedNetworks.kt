package io.github.lantevik.carptocar.net

/**
 * 解析 `cmd wifi list-networks` 的输出：表头一行（Network Id / SSID / Security type），
 * 之后每行「id  SSID  安全类型」；SSID 可含空格，安全类型为行末一段；无网络时输出 "No networks"。
 */
object WifiSavedNetworks {

    private val SPACE = Regex("\\s+")
    private val SECURITY = Regex("\\s+\\S+$")

    /** 与 [ssid] 同名的已保存网络 id（去重，按出现顺序）。 */
    fun idsOf(listOutput: String, ssid: String): List<Int> {
        val ids = ArrayList<Int>()
        for (raw in listOutput.lineSequence()) {
            val line = raw.trim()
            // 表头与 "No networks" 的首段不是数字，跳过
            val parts = line.split(SPACE, limit = 2)
            val id = parts[0].toIntOrNull() ?: continue
            // 行末一段是安全类型，其前（去掉列对齐空格）即 SSID
            val rest = parts.getOrElse(1) { "" }
            val name = rest.substring(0, SECURITY.find(rest)?.range?.first ?: 0).trim()
            if (name == ssid && id !in ids) ids.add(id)
        }
        return ids
    }
}
