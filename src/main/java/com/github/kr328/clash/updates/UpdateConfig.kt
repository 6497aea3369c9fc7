/*
 * Parses a text config in which each field is written as name[value]name. A config is accepted
 * only when the update field equals APP_ENABLED, the version parses numerically, and the address
 * is an http or https URL with a host and no user info. isNewerThan compares that version with the
 * installed one.
 */
package com.github.kr328.clash.updates

import java.net.URI
import java.util.regex.Pattern

internal data class UpdateConfig(
    val version: String,
    val notes: String,
    val address: String,
) {
    /**
     * Returns false when either version fails to parse, so an unparseable installed version never
     * reports an update.
     */
    fun isNewerThan(installedVersion: String): Boolean {
        val remote = NumericVersion.parse(version) ?: return false
        val installed = NumericVersion.parseInstalled(installedVersion) ?: return false
        return remote > installed
    }

    companion object {
        const val MAX_CONFIG_BYTES = 64 * 1024

        private const val APP_ENABLED = "开"
        private const val ADDRESS_FIELD = "更新地址"

        fun parse(text: String): UpdateConfig? {
            // Checks the character count against the byte limit, and no decoded text can have more
            // characters than bytes.
            if (text.length > MAX_CONFIG_BYTES) return null

            if (parseField(text, "更新") != APP_ENABLED) return null

            // A trailing status marker is removed before parsing, and the normalised form is kept,
            // so 01.2 is stored as 1.2.
            val version = parseField(text, "版本号")
                ?.removeSuffix(APP_ENABLED)
                ?.removeSuffix("关")
                ?.trim()
                ?.let(NumericVersion::parse)
                ?: return null

            val address = parseField(text, ADDRESS_FIELD)
                ?.takeIf { it.length <= 4096 && it.none { c -> c.isWhitespace() || Character.isISOControl(c) } }
                ?.let {
                    runCatching {
                        URI(it)
                    }.mapCatching { parsed ->
                        require(parsed.scheme?.lowercase() in setOf("http", "https"))
                        require(!parsed.host.isNullOrEmpty())
                        require(parsed.userInfo == null)
                        // toASCIIString percent-encodes any non-ASCII characters.
                        parsed.toASCIIString()
                    }.getOrNull()
                }
                ?: return null

            // Tries differing start and end markers first, then matching ones, then falls back to
            // fixed default text.
            val notes = parseField(text, "更新内容", "内容更新")
                ?: parseField(text, "更新内容")
                ?: "暂无更新说明"

            return UpdateConfig(
                version = version.toString(),
                notes = notes,
                address = address,
            )
        }

        // Extracts the trimmed text of the first "start[...]end" occurrence.
        private fun parseField(
            text: String,
            start: String,
            end: String = start,
        ): String? {
            // The lazy group stops at the first ] that is followed by end, so a[x]a yields x.
            val pattern = Pattern.quote(start) + "\\[(.*?)\\]" + Pattern.quote(end)
            return Regex(pattern, RegexOption.DOT_MATCHES_ALL)
                .find(text)
                ?.groupValues
                ?.get(1)
                ?.trim()
        }
    }
}
