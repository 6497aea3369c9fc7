/*
 * Pins the rules of the remote update text. UpdateConfig.parse needs the 开 switch, a numeric
 * version and a well-formed address, and takes optional notes. isNewerThan compares version
 * numbers part by part. RemoteUpdateChecker.fetchFrom rejects null or empty bytes and bodies over
 * its byte limit.
 */
package com.github.kr328.clash.updates

import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class UpdatesRulesTest {
    /**
     * Builds the marker-delimited text: the switch, the version, the address and any extra blocks.
     */
    private fun text(v: String = "1.2", addr: String = "https://e.com/a", extra: String = "") = "更新[开]更新 版本号[$v]版本号 更新地址[$addr]更新地址 $extra"
    private fun cfg(v: String = "1.2", addr: String = "https://e.com/a", extra: String = "") = UpdateConfig.parse(text(v, addr, extra))

    @Test
    fun parseGatesVersionAddressAndNotes() {
        assertNull(UpdateConfig.parse(text().replace("[开]", "[关]")))
        // Leading zeros in each part are dropped. Trailing 开, or a space plus 关, is tolerated, but
        // a letter suffix such as "1.2a" rejects the whole config.
        assertEquals("1.2", cfg("01.2开")!!.version)
        assertEquals("1.2.0", cfg("1.02.00 关")!!.version)
        assertNull(cfg("1.2a"))
        // Rejected addresses: ftp, user info, a space, an empty host and a missing scheme.
        listOf("ftp://e.com/a", "https://u:p@e.com/a", "https://e.com/a b", "https:///a", "e.com/a").forEach { assertNull(it, cfg(addr = it)) }
        // Non-ASCII path characters come back percent-encoded as UTF-8.
        assertEquals("https://e.com/%E6%9B%B4", cfg(addr = "https://e.com/更")!!.address)
        // The first notes block wins. Without any block, the default "暂无更新说明" is used.
        assertEquals("A", cfg(extra = "更新内容[A]内容更新 更新内容[B]更新内容")!!.notes)
        assertEquals("B", cfg(extra = "更新内容[B]更新内容")!!.notes)
        assertEquals("暂无更新说明", cfg()!!.notes)
    }

    @Test
    fun numericComparisonRules() {
        fun newer(remote: String, installed: String) = UpdateConfig(remote, "", "").isNewerThan(installed)
        // The parts exceed Long, yet 100000000000000000001 must still compare above
        // 99999999999999999999.
        val long = "1.100000000000000000001" to "1.99999999999999999999"
        listOf("1.2.1" to "1.2", "1.10" to "1.9", "1.10" to "1.009", long, "1.2" to " 1.1.Debug.ALPHA.meta ").forEach { assertTrue("$it", newer(it.first, it.second)) }
        // Trailing zero parts count as equal. A non-numeric tail on the installed version is
        // ignored, so "1.2" is not newer than "1.2.debug". An unparseable remote such as "x" is
        // never newer.
        listOf("1.2" to "1.2.0", "1.2.0" to "1.2", long.second to long.first, "1.2" to "1.2.debug", "9.0" to "1.2-beta", "x" to "1.0").forEach { assertFalse("$it", newer(it.first, it.second)) }
    }

    @Test
    fun fetchRejectsEmptyAndOversizedBytes() = runBlocking {
        assertNull(RemoteUpdateChecker.fetchFrom { null })
        assertNull(RemoteUpdateChecker.fetchFrom { ByteArray(0) })
        assertNotNull(RemoteUpdateChecker.fetchFrom { text().toByteArray() })
        // Fewer chars than the limit but more bytes
        val big = text(extra = "汉".repeat(22_000))
        assertNotNull(UpdateConfig.parse(big))
        assertNull(RemoteUpdateChecker.fetchFrom { big.toByteArray() })
    }
}
