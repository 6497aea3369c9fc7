package com.github.kr328.clash.core.fwq

import java.util.regex.Pattern

// What the remote config grants this install: the announcement and whether drawing is allowed.
class LocalCapability(val announcement: String?, val drawingEnabled: Boolean) {
    companion object {
        // Reads the same "key[value]key" text as UpdateConfig; nothing found gives no announcement and false.
        fun parse(bytes: ByteArray?): LocalCapability {
            val text = bytes?.toString(Charsets.UTF_8).orEmpty()
            fun field(key: String) = Regex(Pattern.quote(key) + "\\[(.*?)\\]" + Pattern.quote(key), RegexOption.DOT_MATCHES_ALL)
                .find(text)?.groupValues?.get(1)?.trim()
            return LocalCapability(field("公告")?.ifEmpty { null }, field("绘制") == "开")
        }
    }
}
