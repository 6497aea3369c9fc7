package com.github.kr328.clash.common.util

import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileRulesTest {
    private fun valid(edit: JSONObject.() -> Unit) = PersonalProfileOptions.validated(PersonalProfileOptions.defaults().apply(edit))
    private fun refused(message: String, edit: JSONObject.() -> Unit) = assertEquals(message, assertThrows(IllegalArgumentException::class.java) { valid(edit) }.message)
    private fun resolve(record: Any?, id: String? = null) = DeviceProfileScope.resolve(record?.toString(), id)

    @Test
    fun profileNumbersSegmentsAndTextRules() {
        val out = valid { put("coupons", "42").put("arenaSegment", 801).put("rankSegment", 801).put("junk", 1) }
        assertEquals(42L, out.get("coupons"))
        assertEquals(listOf(60001, 801), listOf(out.get("arenaSegment"), out.get("rankSegment")))
        assertFalse(out.has("junk"))
        refused("点券显示范围为 0–999999999") { put("coupons", 1.0) }
        refused("段位代码不在游戏资源表中") { put("rankSegment", 60001) }
        refused("名字需要 1–32 个有效字符") { put("name", "a\u202Eb") }
        refused("军团名字需要 1–32 个有效字符") { put("corpsName", "\u2066x") }
        refused("称号需要 1–64 个有效字符") { put("collectorTitle", "x\uD800") }
        refused("资料配置过大") { put("junk", "x".repeat(17_000)) }
    }

    @Test
    fun deviceScopeRecordRules() {
        val android = resolve(null, " ABCDEF0123456789 ")
        assertEquals("$android", resolve(null, "abcdef0123456789").toString())
        assertEquals("$android", resolve("$android").toString())
        val fallbacks = listOf("0000000000000000", "9774d56d682e549c", "123", null).map { resolve(null, it) }
        assertEquals(setOf("uuid"), fallbacks.map { it.getString("source") }.toSet())
        val uuid = fallbacks[0]
        resolve(JSONObject("$uuid").put("fallbackUuid", uuid.getString("fallbackUuid").uppercase()))
        listOf(
            JSONObject("$uuid").put("scope", "0".repeat(64)),
            JSONObject("$uuid").put("fallbackUuid", fallbacks[1].getString("fallbackUuid")),
            JSONObject("$android").put("extra", 1),
            JSONObject("$android").put("source", "other"),
            "$android" + " ".repeat(1100),
        ).forEach {
            assertThrows("$it", RuntimeException::class.java) { resolve(it) }
        }
    }
}
