/*
 * Builds or checks a small JSON record whose scope is a SHA-256 hex digest of either a normalized
 * Android ID or a random UUID. resolve strictly validates a saved record when one is given, and
 * otherwise creates a new one. Both paths share hash, so a uuid record's scope can be recomputed
 * from its stored fallbackUuid and compared.
 */
package com.github.kr328.clash.common.util

import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

/** Derives and validates the local device scope record. */
internal object DeviceProfileScope {
    private const val RESOLVER = "com.github.kr328.clash.local-wardrobe.device.v1"
    private val scopePattern = Regex("[0-9a-f]{64}")
    private val androidIdPattern = Regex("[0-9a-f]{16}")

    /**
     * Joins the resolver constant, the source tag and the value with NUL separators, so the same
     * value under different sources gives different digests. Each byte is masked to 0..255 and
     * padded to two hex digits (-1 becomes "ff", 10 becomes "0a"), which yields the 64 lowercase
     * characters that scopePattern expects.
     */
    private fun hash(source: String, value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("$RESOLVER\u0000$source\u0000$value".toByteArray(Charsets.UTF_8))
            .joinToString("") { it.toInt().and(255).toString(16).padStart(2, '0') }

    /** Validate a saved record or prepare the first known-good record. */
    fun resolve(current: String?, androidId: String? = null): JSONObject {
        if (current != null) {
            // The length is capped before parsing. Malformed JSON throws from the JSONObject
            // constructor rather than returning.
            require(current.length <= 1024) { "Invalid local device scope record" }
            val json = JSONObject(current)
            require(json.optInt("schema") == 1 && scopePattern.matches(json.optString("scope"))) {
                "Invalid local device scope record"
            }
            val expected = if (json.optString("source") == "uuid") {
                setOf("schema", "source", "scope", "fallbackUuid")
            } else {
                setOf("schema", "source", "scope")
            }
            // The key set must match exactly, so any extra or missing key rejects the record.
            require(json.keys().asSequence().toSet() == expected) {
                "Invalid local device scope record"
            }
            when (json.optString("source")) {
                "android-id" -> require(!json.has("fallbackUuid")) {
                    "Invalid local device scope record"
                }
                "uuid" -> {
                    // Parsing and reprinting the UUID rejects malformed values and hashes the
                    // canonical lowercase form. An android-id record stores no identity, so only
                    // its shape can be checked.
                    val fallback = UUID.fromString(json.getString("fallbackUuid")).toString()
                    require(hash("uuid", fallback) == json.getString("scope")) {
                        "Invalid local device scope record"
                    }
                }
                else -> error("Invalid local device scope record")
            }
            return json
        }
        // Surrounding spaces and case are normalized first, so " ABCDEF0123456789 " becomes
        // "abcdef0123456789" before the pattern check.
        val identity = androidId?.trim()?.lowercase()
        // A null, malformed or listed ID falls through to a freshly generated UUID. That new UUID
        // gives a new scope on every call.
        return if (
            identity != null &&
            androidIdPattern.matches(identity) &&
            identity != "0000000000000000" &&
            identity != "9774d56d682e549c"
        ) {
            JSONObject()
                .put("schema", 1)
                .put("source", "android-id")
                .put("scope", hash("android-id", identity))
        } else {
            val fallback = UUID.randomUUID().toString()
            JSONObject()
                .put("schema", 1)
                .put("source", "uuid")
                .put("fallbackUuid", fallback)
                .put("scope", hash("uuid", fallback))
        }
    }
}
