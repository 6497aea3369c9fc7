// Stand-in for the native C++ packet engine of the shipped app. It speaks no game protocol and
// rewrites no packets: it holds what the panel sends, listens on the engine port while started and
// answers receipts from its own state and the catalogs in the profile directory, with no game
// attached ("saved, not yet applied").
package com.github.kr328.clash.core.fwq

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import kotlin.concurrent.thread

object NativePackets {
    private class Engine(val socket: ServerSocket?, val error: String?, val catalogs: Map<String, Set<Int>>)

    private val engines = HashMap<Long, Engine>()
    private var nextHandle = 0L
    private val state = JSONObject().put("melee", 0).put("pistol", 0)

    fun fetchUpdateConfig(): ByteArray? = runCatching {
        val address = (System.getProperty("fwq.config.url") ?: System.getenv("FWQ_CONFIG_URL"))
            ?.takeIf { it.isNotBlank() } ?: return null
        val connection = URL(address).openConnection() as HttpURLConnection
        connection.connectTimeout = 3000
        connection.readTimeout = 3000
        try {
            require(connection.responseCode == 200)
            connection.inputStream.use { it.readNBytes(64 * 1024 + 1) }.also { require(it.size <= 64 * 1024) }
        } finally {
            connection.disconnect()
        }
    }.getOrNull()

    @Synchronized
    fun start(profileDirectory: String): Long {
        val directory = File(profileDirectory)
        val engine = try {
            val catalogs = mapOf(
                "wardrobe" to ids(directory, "wardrobe.json", "items") { (it as JSONArray).getInt(0) },
                "carriers" to ids(directory, "legendary-melee-catalog.json", "carriers") { (it as JSONObject).getInt("carrier") },
                "melee" to ids(directory, "legendary-melee-catalog.json", "choices") { (it as JSONObject).getInt("choice") },
                "pistol" to ids(directory, "legendary-pistol-catalog.json", "choices") { (it as JSONObject).getInt("choice") },
            )
            try {
                val socket = ServerSocket()
                socket.reuseAddress = true
                socket.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 17897))
                thread(isDaemon = true, name = "fwq-engine") {
                    runCatching { while (true) socket.accept().close() }
                }
                Engine(socket, null, catalogs)
            } catch (e: IOException) {
                Engine(null, "端口 17897 绑定失败：${e.message}", catalogs)
            }
        } catch (e: Exception) {
            Engine(null, "配置读取失败：${e.message}", emptyMap())
        }
        engines[++nextHandle] = engine
        return nextHandle
    }

    @Synchronized
    fun error(handle: Long): String? = engines[handle]?.error ?: if (handle in engines) null else "未知的引擎句柄"

    @Synchronized
    fun close(handle: Long) {
        engines.remove(handle)?.socket?.close()
    }

    @Synchronized
    fun control(request: String): String = try {
        val engine = engines.values.lastOrNull { it.error == null }
            ?: throw IllegalStateException("本地封包引擎未运行")
        val json = JSONObject(request)
        val op = json.opt("op")
        when (op) {
            "wardrobe-select" -> {
                val id = int(json, "id")
                require(id in engine.catalogs.getValue("wardrobe")) { "未知的物品：$id" }
                val requestId = json.get("requestId") as? String ?: throw IllegalArgumentException("缺少 requestId")
                state.put("wardrobe", id)
                saved().put("op", op).put("id", id).put("requestId", requestId)
            }
            "logo-select" -> {
                val logo = int(json, "logo")
                require(logo >= 0) { "无效的标志：$logo" }
                state.put("logo", logo)
                saved().put("logo", logo)
            }
            "personal-profile" -> {
                state.put("profile", json.get("profile") as? JSONObject ?: throw IllegalArgumentException("资料格式错误"))
                saved()
            }
            "legendary-melee-select", "legendary-pistol-select" -> {
                val kind = (op as String).removePrefix("legendary-").removeSuffix("-select")
                val choice = int(json, "choice")
                require(choice == 0 || choice in engine.catalogs.getValue(kind)) { "未知的传世选择：$choice" }
                require((json.get("requestId") as? String)?.isNotBlank() == true) { "缺少 requestId" }
                state.put(kind, choice)
                receipt(engine, kind)
            }
            "legendary-melee-status" -> receipt(engine, "melee")
            "legendary-pistol-status" -> receipt(engine, "pistol")
            else -> throw IllegalArgumentException("未知的操作：$op")
        }
    } catch (e: Exception) {
        JSONObject().put("ok", false).put("error", e.message ?: "请求格式错误")
    }.toString()

    private fun ids(directory: File, name: String, key: String, id: (Any) -> Int): Set<Int> {
        val array = JSONObject(directory.resolve(name).readText()).getJSONArray(key)
        return (0 until array.length()).map { id(array.get(it)) }.toSet()
    }

    private fun int(json: JSONObject, key: String): Int =
        json.opt(key) as? Int ?: throw IllegalArgumentException("$key 必须是整数")

    private fun saved() = JSONObject().put("ok", true).put("state", "saved").put("applied", false)

    // No game is attached, so every progress flag stays false.
    private fun receipt(engine: Engine, kind: String): JSONObject {
        val choice = state.getInt(kind)
        val selections = JSONObject()
        if (choice != 0 && kind == "melee") engine.catalogs.getValue("carriers").forEach { selections.put(it.toString(), choice) }
        val receipt = JSONObject().put("ok", true).put("kind", "legendary-$kind-choice").put("global", true)
            .put("desiredSaved", true).put("choice", choice).put("selections", selections)
            .put("state", if (choice == 0) "selection-cleared" else "selection-saved")
            .put("runtimeState", "no-game-attached")
        listOf("battleMappingKnown", "modelReturned", "displayAnimationKnown", "displayConfirmed").forEach { receipt.put(it, false) }
        return receipt.put(
            "readiness", JSONObject().put("desiredSaved", true).put("battleMappingKnown", false)
                .put("modelReturned", false).put("choice", choice).put("runtimeState", "no-game-attached")
        )
    }
}
