// Stand-in for the Go proxy core of the shipped app. It routes no traffic: it reads the profile
// text, answers selector patches from its proxy-groups section and keeps the age secret key.
package com.github.kr328.clash.core.bridge

import kotlinx.coroutines.CompletableDeferred
import java.io.File
import java.io.IOException

object Bridge {
    private class Group(var name: String = "", val proxies: MutableList<String> = mutableListOf())

    @Volatile
    private var groups: List<Group> = emptyList()
    @Volatile
    private var ageSecretKey: String? = null

    fun nativeLoad(completable: CompletableDeferred<Unit>, path: String) {
        try {
            val file = File(path).let { if (it.isDirectory) it.resolve("config.yaml") else it }
            groups = parseGroups(file.readLines())
            completable.complete(Unit)
        } catch (e: IOException) {
            completable.completeExceptionally(e)
        }
    }

    fun nativePatchSelector(proxy: String, selected: String): Boolean =
        groups.any { it.name == proxy && selected in it.proxies }

    fun nativeSetAgeSecretKey(key: String?) {
        ageSecretKey = key
    }

    // Reads the block and flow forms of the top-level proxy-groups list of a clash-style YAML profile.
    private fun parseGroups(lines: List<String>): List<Group> {
        val groups = mutableListOf<Group>()
        var inSection = false
        var inProxies = false
        for (raw in lines) {
            val line = raw.substringBefore(" #").trimEnd()
            if (line.isBlank() || line.trimStart().startsWith("#")) continue
            if (!line[0].isWhitespace() && !line.startsWith("- ")) {
                inSection = line.startsWith("proxy-groups:")
                continue
            }
            if (!inSection) continue
            val text = line.trim()
            val item = text.startsWith("- ")
            val body = if (item) text.substring(2).trim() else text
            if (item && inProxies && ':' !in body) {
                groups.lastOrNull()?.proxies?.add(unquote(body))
                continue
            }
            if (item) groups += Group()
            inProxies = false
            val group = groups.lastOrNull() ?: continue
            if (body.startsWith("{")) {
                group.name = unquote(Regex("name:\\s*([^,}]+)").find(body)?.groupValues?.get(1).orEmpty())
                group.proxies += flow(Regex("proxies:\\s*(\\[[^]]*])").find(body)?.groupValues?.get(1).orEmpty())
            } else if (body.startsWith("name:")) {
                group.name = unquote(body.substringAfter(':'))
            } else if (body.startsWith("proxies:")) {
                val rest = body.substringAfter(':').trim()
                inProxies = rest.isEmpty()
                group.proxies += flow(rest)
            }
        }
        return groups
    }

    private fun flow(text: String) =
        text.removePrefix("[").removeSuffix("]").split(',').map(::unquote).filter { it.isNotEmpty() }

    private fun unquote(text: String) = text.trim().removeSurrounding("\"").removeSurrounding("'")
}
