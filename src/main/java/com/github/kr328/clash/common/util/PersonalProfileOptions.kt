package com.github.kr328.clash.common.util

import org.json.JSONException
import org.json.JSONObject

object PersonalProfileOptions {
    data class NumberField(
        val key: String,
        val title: String,
        val default: Long,
        val max: Long,
        val min: Long = 0,
    )

    val numbers =
        listOf(
            NumberField("playerLevel", "游戏等级", 100, 100, 1),
            NumberField("coupons", "点券显示", 99_999, 999_999_999, 0),
            NumberField("rankScore", "总积分（段位分）", 10_800, 2_000_000, 0),
            NumberField("rankWinScore", "排名积分", 10_800, 2_000_000, 0),
            NumberField("rankKillScore", "淘汰积分", 10_800, 2_000_000, 0),
            NumberField("crownCount", "皇冠次数", 50, 99_999, 0),
            NumberField("excellentCount", "卓越次数", 99_999, 99_999, 0),
            NumberField("legendCount", "传奇次数", 99_999, 99_999, 0),
            NumberField("peerlessCount", "绝世次数", 99_999, 99_999, 0),
            NumberField("highestCount", "历史最高次数", 50, 99_999, 0),
            NumberField("aceCount", "王牌次数", 50, 99_999, 0),
            NumberField("praise", "赞力值", 9_999, 2_000_000_000, 0),
            NumberField("heatValue", "热力值", 99_999, 2_000_000_000, 0),
            NumberField("arenaScore", "全民赛场积分", 10_800, 2_000_000, 0),
            NumberField("collectorLevel", "收藏家等级", 120, 120, 1),
            NumberField("collectorMythic", "神装", 999, 999_999, 0),
            NumberField("collectorPinkOutfit", "粉装", 999, 999_999, 0),
            NumberField("collectorPurpleOutfit", "紫装", 999, 999_999, 0),
            NumberField("collectorRed", "红色", 999, 999_999, 0),
            NumberField("collectorPink", "粉色", 999, 999_999, 0),
            NumberField("collectorVehicle", "载具皮肤", 99, 999_999, 0),
            NumberField("collectorWeapon", "武器皮肤", 600, 999_999, 0),
            NumberField("collectorPinkWeapon", "粉色武器", 999, 999_999, 0),
            NumberField("collectorPurpleWeapon", "紫色武器", 999, 999_999, 0),
            NumberField("collectorAircraft", "飞行器", 999, 999_999, 0),
            NumberField("collectorHelmet", "头盔", 999, 999_999, 0),
            NumberField("collectorBackpack", "背包", 999, 999_999, 0),
            NumberField("collectorPartner", "伙伴", 999, 999_999, 0),
        )

    fun defaults(): JSONObject =
        JSONObject().apply {
            put("schema", 1)
            put("enabled", true)
            put("name", "美化@DemoUser")
            put("corpsName", "天行第一")
            put("rankSegment", 801)
            put("historySegment", 801)
            put("arenaSegment", 60001)
            put("collectorTitle", "绝世收藏家")
            put("adventureTitle", "中国香港 第一名奇遇家")
            put("unlockDecorations", true)
            numbers.forEach { put(it.key, it.default) }
        }

    @Throws(JSONException::class)
    fun validated(source: JSONObject): JSONObject {
        // The cap is measured on the serialized UTF-8 bytes of the whole input (16 × 1024 = 16384)
        // and is checked before any field is read.
        if (source.toString().toByteArray(Charsets.UTF_8).size > 16 * 1024) {
            throw IllegalArgumentException("资料配置过大")
        }

        // The fresh defaults object becomes the result, so keys not validated here, such as
        // schema, keep their default values and unknown source keys are dropped.
        val defaults = defaults()
        fun safeString(key: String, max: Int): String {
            // A missing key falls back to the default, and trimming happens before the length
            // check.
            val value = source.optString(key, defaults.getString(key)).trim()
            val label = when (key) {
                "name" -> "名字"
                "corpsName" -> "军团名字"
                else -> "称号"
            }
            // A lone surrogate does not survive a UTF-8 round trip
            val hasMalformedSurrogate =
                String(value.toByteArray(Charsets.UTF_8), Charsets.UTF_8) != value
            // These ranges are the bidi embedding and override controls (U+202A–U+202E) and the
            // isolate controls (U+2066–U+2069).
            val hasBidirectionalControl =
                value.any { it.code in 0x202A..0x202E || it.code in 0x2066..0x2069 }
            if (
                value.isBlank() ||
                value.length > max ||
                hasMalformedSurrogate ||
                hasBidirectionalControl ||
                value.any { it.isISOControl() || it == '\uFFFD' }
            ) {
                throw IllegalArgumentException("${label}需要 1–$max 个有效字符")
            }
            return value
        }
        defaults.put("name", safeString("name", 32))
        defaults.put("corpsName", safeString("corpsName", 32))
        defaults.put("collectorTitle", safeString("collectorTitle", 64))
        defaults.put("adventureTitle", safeString("adventureTitle", 64))
        // Any JSON value is stringified and parsed as a Long, so the string "42" is accepted but
        // 1.0 is rejected because "1.0" does not parse.
        numbers.forEach { field ->
            val value = (
                if (source.has(field.key)) source.get(field.key).toString() else field.default.toString()
                ).toLongOrNull()
            if (value == null || value !in field.min..field.max) {
                throw IllegalArgumentException("${field.title}范围为 ${field.min}–${field.max}")
            }
            defaults.put(field.key, value)
        }
        // For arenaSegment only, 801 (the classic default) is remapped to 60001; a missing key
        // falls back to 60001 or 801.
        listOf("rankSegment", "historySegment", "arenaSegment").forEach { key ->
            val value = (
                if (source.has(key)) {
                    source.get(key).toString()
                } else if (key == "arenaSegment") {
                    "60001"
                } else {
                    "801"
                }
                ).toIntOrNull().let { if (key == "arenaSegment" && it == 801) 60001 else it }
            val library =
                if (key == "arenaSegment") {
                    PersonalProfileRanks.arena
                } else {
                    PersonalProfileRanks.classic
                }
            // A code is valid only if it equals the first element of some entry in the matching
            // rank table.
            if (value == null || library.none { it.first == value }) {
                throw IllegalArgumentException("段位代码不在游戏资源表中")
            }
            defaults.put(key, value)
        }
        listOf("enabled", "unlockDecorations").forEach { key ->
            if (source.has(key) && source[key] !is Boolean) {
                throw IllegalArgumentException("开关格式无效")
            }
            defaults.put(key, source.optBoolean(key, true))
        }
        return defaults
    }
}
