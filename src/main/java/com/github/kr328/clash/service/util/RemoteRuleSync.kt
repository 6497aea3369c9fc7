/*
 * Manages a JSON rule set under the app's files directory. A cached copy is checked against a
 * SHA-256 digest stored in a metadata file, a bundled asset serves as the default, and a
 * hard-coded document is the last resort. Every bundle passes through parseRules first, and locked
 * serialises access to the files.
 */
package com.github.kr328.clash.service.util

import android.content.Context
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

class RemoteRuleSync(val context: Context) {
    val directory = context.filesDir.resolve("fwq/profile")
    val cache = directory.resolve("remote-rules.json")
    val metadata = directory.resolve("remote-rules.meta")

    /**
     * Pairs the parsed rules with the exact bytes they were parsed from.
     */
    data class RuleBundle(val rules: List<String>, val body: ByteArray)

    fun readCached(): RuleBundle? = runCatching {
        // A missing file has length 0 and fails here, as does anything over 32 MiB (33,554,432
        // bytes); every failure yields null.
        require(cache.length() in 1..32L * 1024 * 1024)
        val bytes = cache.readBytes()
        // The second line of the metadata file holds the expected hex digest; if that line is
        // missing the value is null and never matches.
        val expected = metadata.readLines().getOrNull(1)
        require(expected == sha256(bytes))
        RuleBundle(parseRules(String(bytes)), bytes)
    }.getOrNull()

    fun defaultBundle(): RuleBundle {
        return runCatching {
            context.assets.open("fwq/remote-rules.json").use { input ->
                val bytes = input.readBytes()
                require(bytes.size in 1..32 * 1024 * 1024)
                RuleBundle(parseRules(String(bytes)), bytes)
            }
        }.getOrElse {
            // Built-in fallback when the bundled asset is missing or invalid
            val root = JSONObject()
            // The fallback document would itself pass parseRules (schema 2, one rule), so its body
            // and its rules agree.
            root.put("schema", 2)
            root.put("version", 0)
            root.put("rules", JSONArray(DEFAULT))
            root.put("protocolProfiles", JSONArray())
            RuleBundle(DEFAULT, root.toString().toByteArray())
        }
    }

    // Guards the rule files against concurrent access from threads and other processes
    fun <T> locked(block: () -> T): T = synchronized(LOCK) {
        // The lock file lives inside the directory, so the directory must exist first; otherwise
        // check throws.
        check(directory.mkdirs() || directory.isDirectory)
        RandomAccessFile(directory.resolve("remote-rules.lock"), "rw")
            .use { file -> file.channel.lock().use { block() } }
    }

    companion object {
        val LOCK = Any()
        val DEFAULT = listOf("MATCH,LOCAL-NATIVE")
        fun parseRules(raw: String): List<String> {
            val root = JSONObject(raw)
            val schema = root.optInt("schema", 2)
            require(schema in 2..3)
            if (root.has("engine")) {
                val engine = root.getJSONObject("engine")
                if (engine.has("minimumParserVersion")) {
                    val version = engine.get("minimumParserVersion")
                    // Only whole numbers from 1 to 3 pass: 2.5 fails because 2.5 != 2.0, and the
                    // string "2" fails the Number test.
                    if (version !is Number || version.toDouble() != version.toInt().toDouble() || version.toInt() !in 1..3)
                        throw IllegalArgumentException("云端规则要求更新的通用解析引擎")
                }
                // With engine present, both catalogs are required because getJSONObject throws on
                // a missing key.
                listOf("nativeCatalogs", "panelCatalogs").forEach { key ->
                    val objectCatalog = engine.getJSONObject(key)
                    require(objectCatalog.length() <= 64)
                    objectCatalog.keys().forEach { name ->
                        require(Pattern.compile("[a-z0-9-]+\\.json").matcher(name).matches() && objectCatalog[name] is JSONObject)
                    }
                }
            }
            val array = root.optJSONArray("rules") ?: error("规则缺少 rules 数组")
            require(array.length() in 1..4096)
            return (0 until array.length()).map { index ->
                array.optString(index, "").trim().also {
                    require(it.isNotEmpty() && it.length <= 2048)
                }
            }
        }

        fun sha256(bytes: ByteArray): String {
            val hash = MessageDigest.getInstance("SHA-256").digest(bytes)
            // Each byte becomes two lowercase hex digits, giving a 64-character string.
            return hash.joinToString("") { byte ->
                "%02x".format(byte)
            }
        }
    }
}
