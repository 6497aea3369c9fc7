package com.github.kr328.clash.common.util

import androidx.test.core.app.ApplicationProvider.getApplicationContext
import com.github.kr328.clash.service.util.RemoteRuleSync
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class CatalogRulesTest {
    private val app = getApplicationContext<android.app.Application>()
    private fun asset(name: String) = json(app.assets.open(name).bufferedReader().readText())
    private fun json(s: String) = JSONObject(s)
    private fun fails(part: String = "", block: () -> Any?) = assertTrue(assertThrows(IllegalArgumentException::class.java) { block() }.message!!.contains(part))

    // on: which of the four flags (B, M, A, D) are true
    private fun receipt(kind: String, choice: Any, state: String?, on: String) = JSONObject().put("ok", true).put("desiredSaved", true)
        .put("kind", kind).put("global", true).put("choice", choice).put("state", if (choice == 0) "selection-cleared" else "selection-saved")
        .apply { listOf("battleMappingKnown", "modelReturned", "displayAnimationKnown", "displayConfirmed").forEachIndexed { i, f -> put(f, "BMAD"[i] in on) }; state?.let { put("runtimeState", it) } }

    @Test
    fun meleeReceiptRules() {
        val c = LocalLegendaryMeleeCatalog(asset("legendary-melee-catalog.json"))
        val x = 1501003
        fun r(choice: Int = x, state: String? = null, on: String = "") = receipt("legendary-melee-choice", choice, state, on)
            .put("selections", JSONObject().apply { if (choice != 0) c.carrierIds.forEach { put("$it", choice) } })
        fun ok(rec: JSONObject, req: Int? = rec.getInt("choice")) = c.globalReceipt(rec, req) != null
        listOf(r(), r(0, "await-matching-birth"), r(x, "model-returned", "BMAD"), r(x, "other-state", "B")).forEach { assertTrue("$it", ok(it)) }
        assertTrue(ok(r(), null) && !ok(r(), 1501004))
        fun sel(k: String, v: Int?) = r().apply { getJSONObject("selections").put(k, v) }
        listOf(sel("108004", null), sel("108002", 1501004),
            r(0).put("selections", JSONObject().put("108001", x)), r().put("globalSelectionRequired", true), r(x, null, "M"),
            r(x, null, "BMD"), r(0, null, "BM"), r(x, "model-returned", "B"), r(x, "await-matching-birth"), r(x, "unsupported-selection", "B"),
            r(x, "reenter-required", "BMAD"), r().put("runtimeState", 5), r(x, ""), r(x, "a".repeat(65)),
        ).forEach { assertFalse("$it", ok(it)) }
        val error = """{"global":true,"globalSelectionRequired":true,"kind":"legendary-melee-choice","desiredSaved":false,"code":"legendary-global-selection-required","choice":0,"selections":{}}"""
        assertEquals(listOf(true, false, false), listOf(json(error), json(error).put("global", "true"), json(error).apply { remove("selections") })
            .map(LocalLegendaryMeleeCatalog::requiresGlobalSelection))
        val request = c.globalRequest(x, "r").toString()
        assertTrue(c.recoveredGlobalSelection(json(request).put("carrier", 108001), r()))
        assertFalse(c.recoveredGlobalSelection(json(request).put("carrier", 1), r()))
        assertFalse(c.recoveredGlobalSelection(json(request), r(1501004)))
    }

    @Test
    fun pistolMessagesAndReceiptRejections() {
        val c = LocalLegendaryPistolCatalog(asset("legendary-pistol-catalog.json"))
        val x = 9808069
        fun m(choice: Any = x, state: String? = "idle", on: String = "", req: Int? = x) = c.message(receipt("legendary-pistol-choice", choice, state, on), req)
        assertEquals(
            listOf("已恢复默认", "局内显示已确认", "外观更新已发送，局内显示待确认", "已保存，当前场景暂不支持", "选择已保存，局内替换尚未就绪", "已保存：传世手枪 1"),
            listOf(m(0, req = 0), m(x, "model-returned", "BMAD"), m(x, "idle", "BM"), m(x, "unsupported-scene"), m(), m(x.toLong(), "idle", "B")),
        )
        listOf(m(req = 9808070), m(state = "Bad_State"), m(state = null), m(0, "idle", "A", 0), m(x.toDouble()), m(x, "model-returned", "B"), m(x, "unsupported-selection", "BM"))
            .forEach { assertEquals("选择尚未确认，请关闭后重新打开", it) }
    }

    @Test
    fun readinessSanitizeDropsBadValues() {
        val melee = LegendaryMeleeReadiness.sanitize(json("""{"desiredSaved":"true","battleMappingKnown":true,"runtimeState":"Bad","applyReason":"ok-1","choice":2147483648,
            "birthReturned":2147483648,"birthAttempts":-1,"blockedDeliveries":3.0,"postbirth":"x","skillPackets":{"pinCount":4,"junk":1}}"""))
        assertEquals("""{"battleMappingKnown":true,"applyReason":"ok-1","birthReturned":2147483648,"skillPackets":{"pinCount":4}}""", "$melee")
        val bindings = JSONArray().put(json("""{"carrier":0}""")).put("x").apply { (2 until 40).forEach { put(json("""{"carrier":$it}""")) } }
        val plans = JSONArray("""[{"carrier":1,"sourceItem":0},{"carrier":1,"sourceItem":2,"retryCount":4294967295,"magazineType":4294967296}]""")
        val pistol = LegendaryPistolReadiness.sanitize(JSONObject().put("bindings", bindings).put("weaponPlans", plans))
        assertEquals((2..31).toList(), pistol.getJSONArray("weaponBindings").let { List(it.length()) { i -> it.getJSONObject(i).getInt("carrier") } })
        assertEquals("""[{"carrier":1,"sourceItem":2,"retryCount":4294967295}]""", pistol.getJSONArray("weaponPlans").toString())
        assertEquals("[]", LegendaryPistolReadiness.sanitize(json("""{"bindings":[]}""")).getJSONArray("weaponBindings").toString())
    }

    @Test
    fun throwableCatalogsRejectInconsistentPackages() {
        val (w, o, e) = listOf("warehouse-catalog", "ornament-catalog", "weapon-upgrade-effects").map { asset("fwq/$it.json") }
        fun build(w2: JSONObject = w, o2: JSONObject = o, e2: JSONObject = e) = LocalThrowableCatalogs(w2, o2, e2)
        fun groups(g: String) = json("$w").put("upgradePolicy", json("""{"groups":[{"baseId":1,"members":$g}]}"""))
        assertEquals(setOf(602002001), build(groups("""[5,7],"keep":7""")).localIds)
        fails("non-throwable carriers") { build(o2 = json("$o").put("carriers", json("""{"1":[602002,5]}"""))) }
        fails("warehouse rows") { build(json("$w").put("items", JSONArray("""[[5,8,1,3,1,"x","y"]]"""))) }
        listOf("[5,5],\"keep\":5", "[5],\"keep\":5", "[5,7],\"keep\":9").forEach { fails("Invalid upgrade group") { build(groups(it)) } }
        fails("non-throwable resources") { build(groups("""[602002001,7],"keep":7""")) }
        fails("Unmanaged ability in weapons/1") { build(e2 = json("""{"managedAbilities":[2],"projectilePolicy":{},"weapons":{"1":{"carrier":1,"abilities":[2,3]}},"projectiles":{}}""")) }
    }

    @Test
    fun panelMergeAndAtomicWrite() {
        fun panel(name: String, p: JSONObject) = ManagedRuleBundle.panel(app, json("""{"engine":{"panelCatalogs":{"a.json":$p,"wardrobe.json":$p}}}"""), name)
        assertEquals("{}", "${panel("a.json", JSONObject())}")
        val remote = json("""{"columns":["id","name","category","quality","icon","weapons"],"items":[[7,"r","c",1,"",[]],[602002999,"f","c",1,"",[]]]}""")
        val merged = panel("wardrobe.json", remote)
        assertEquals(listOf(7, 602002001), merged.getJSONArray("items").let { List(it.length()) { i -> it.getJSONArray(i).getInt(0) } })
        assertFalse(merged.has("count"))
        assertEquals(2, panel("wardrobe.json", remote.put("count", 99)).getInt("count"))
        val file = File(Files.createTempDirectory("atomic").toFile(), "sub/a.json")
        listOf("old", "new").forEach { ManagedRuleBundle.atomic(file, it.toByteArray()) }
        assertEquals(listOf("a.json") to "new", file.parentFile!!.list()!!.toList() to file.readText())
    }

    @Test
    fun remoteRulesAndVehicleCatalog() {
        fun parse(engine: String? = null, schema: Int = 2, rules: String = """[" MATCH,X "]""") = RemoteRuleSync.parseRules(
            """{"schema":$schema,"rules":$rules${engine?.let { ""","engine":{"nativeCatalogs":{},"panelCatalogs":{$it}}""" } ?: ""}}""")
        assertEquals(listOf("MATCH,X"), parse(schema = 3))
        assertEquals(1, parse(""""wardrobe-2.json":{}},"minimumParserVersion":2.0,"x":{""").size)
        listOf("2.5", "\"2\"", "4").forEach { fails("解析引擎") { parse("""},"minimumParserVersion":$it,"x":{""") } }
        listOf({ parse(schema = 1) }, { parse(schema = 4) }, { parse(rules = "[]") }, { parse(rules = "[\" \"]") },
            { parse(""""Wardrobe.json":{}""") }, { parse(""""a/b.json":{}""") }, { parse(""""a.json":1""") })
            .forEach { fails(block = it) }
        val v = asset("fwq/vehicle-catalog.json")
        val c = LocalVehicleCatalog(v)
        assertEquals(listOf(2, -1, -2, null), listOf(1901002 to "vehicle_skin", 5 to "vehicle_skin", 1901002 to "vehicle_color", 1901002 to "skin").map { c.modelFor(it.first, it.second) })
        v.getJSONArray("models").getJSONObject(1).getJSONArray("items").put(1901001)
        fails { LocalVehicleCatalog(v) }
    }
}
