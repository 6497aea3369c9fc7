/*
 * Drives the floating wardrobe panel of WardrobeOverlayService under Robolectric, going through
 * its public fields and methods and checking them through the shown list. The first test goes
 * through browsing, search, starring, selecting and collapsing. Tabs and searches update `shown`
 * asynchronously, so each step polls with `until` and runs main-looper tasks until the listed
 * names match. Stars must survive destroying and recreating the service. A selection only gets its
 * check mark once a started LocalPacketEngine answers. The second test calls applyFilter directly
 * on hand-built items to pin down the search, section and sort rules.
 */
package com.github.kr328.clash.servers

import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import com.github.kr328.clash.servers.WardrobeOverlayService.Item
import com.github.kr328.clash.service.util.LocalPacketEngine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WardrobePanelTest {
    /**
     * Polls up to 300 times. Each round advances the main looper by 20 ms and also sleeps 5 ms of
     * real time, so work on other threads can finish. The final assertTrue checks one more time,
     * so a timeout shows up as an assertion failure instead of a silent return.
     */
    private fun until(check: () -> Boolean) {
        repeat(300) { if (check()) return; ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); Thread.sleep(5) }
        assertTrue(check())
    }

    /**
     * Compares names as sets, so it ignores the order of rows and any duplicate names.
     */
    private fun WardrobeOverlayService.lists(vararg names: String) = until { shown.map { it.name }.toSet() == names.toSet() }
    /**
     * Depth-first, pre-order search that returns the first view of the given type, or null when
     * the tree has none.
     */
    private fun <T : View> find(v: View, type: Class<T>): T? = if (type.isInstance(v)) type.cast(v) else
        (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }

    @Test
    fun panelBrowsesSearchesStarsSelectsAndCollapses() {
        // Makes the overlay permission read as granted before the service is created.
        ShadowSettings.setCanDrawOverlays(true)
        var controller = Robolectric.buildService(WardrobeOverlayService::class.java).create()
        var s = controller.get()
        // Creating the service must already have added the panel window to the window manager.
        assertTrue(Shadow.extract<ShadowWindowManagerImpl>(s.windowManager).views.contains(s.window))
        s.lists("外套 A", "外套 B")
        s.switchTab("枪械"); s.lists("M416 皮肤 A", "M416 皮肤 B")
        s.selectWeapon(s.weapons[1]); s.lists("AKM 皮肤 A")
        s.switchTab("载具"); s.lists("轿车 皮肤 A")
        s.selectVehicle(s.vehicleModels[1]); s.lists("摩托车 皮肤 A")
        s.switchTab("人物")
        // The first EditText found in the window is used as the search box.
        val search = find(s.window!!, EditText::class.java)!!
        search.setText("外套"); s.lists("外套 A", "外套 B")
        // Two words must both match, and the lowercase "a" still matches "外套 A", so matching
        // ignores case.
        search.setText("外套 a"); s.lists("外套 A")
        search.setText(""); s.lists("外套 A", "外套 B")

        // Builds and binds a row by hand, because Robolectric does not lay out the list here.
        val holder = s.adapter.onCreateViewHolder(s.roster, 0)
        s.adapter.onBindViewHolder(holder, s.shown.indexOfFirst { it.name == "外套 A" })
        holder.star.performClick()
        // The star must survive destroying and recreating the service, so the 收藏 tab of the new
        // instance still lists it.
        controller.destroy()
        controller = Robolectric.buildService(WardrobeOverlayService::class.java).create(); s = controller.get()
        s.switchTab("收藏"); s.lists("外套 A")

        // The engine gets the service as its context and is closed in finally, so its port is
        // freed even when an assertion fails.
        val engine = LocalPacketEngine(s).apply { start() }
        try {
            s.switchTab("人物"); s.lists("外套 A", "外套 B")
            val row = s.adapter.onCreateViewHolder(s.roster, 0)
            val index = s.shown.indexOfFirst { it.name == "外套 A" }
            s.adapter.onBindViewHolder(row, index)
            row.title.performClick()
            // Rebinding right after the click must show the pending "应用中" prefix before the engine
            // has answered.
            s.adapter.onBindViewHolder(row, index)
            assertEquals("应用中 · 外套 A", row.title.text.toString())
            // The check mark appears only once selectedId reaches the id expected for 外套 A, which
            // depends on the engine's reply.
            until { s.selectedId == 1101001 }
            s.adapter.onBindViewHolder(row, index)
            assertEquals("✓ 外套 A", row.title.text.toString())
            // Before this line the pending title, selectedId and check mark are checked. The
            // footer must report the engine state "saved", and the assert message shows the footer
            // text on failure.
            assertTrue(s.footer!!.text.toString(), s.footer!!.text.startsWith("✓ 外套 A · 引擎：saved"))
        } finally { engine.close() }

        val params = s.window!!.layoutParams as WindowManager.LayoutParams
        val x = params.x; val y = params.y
        // Collapsing must install a new LayoutParams object with the same x and y and add
        // FLAG_NOT_FOCUSABLE. Expanding afterwards must keep the position and make the panel
        // visible again.
        s.setCollapsed(true); until { s.collapsed }
        val collapsed = s.window!!.layoutParams as WindowManager.LayoutParams
        assertTrue(collapsed !== params)
        assertEquals(x to y, collapsed.x to collapsed.y)
        assertTrue(collapsed.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE != 0)
        s.setCollapsed(false); until { !s.collapsed }
        val expanded = s.window!!.layoutParams as WindowManager.LayoutParams
        assertEquals(x to y, expanded.x to expanded.y)
        assertEquals(View.VISIBLE, s.panel!!.visibility)
        controller.destroy()
    }

    @Test
    fun applyFilterRules() = runBlocking {
        val s = Robolectric.buildService(WardrobeOverlayService::class.java).create().get()
        // Each item is named "n" followed by its id, which the searches below rely on. Item 6 gets
        // displayId 100, and this changes how it sorts.
        fun item(id: Int, category: String, weapons: Set<Int> = emptySet(), displayId: Int? = null) = Item(id, "n$id", category, 1, "", weapons, displayId = displayId)
        val source = listOf(item(1, "metro_weapon"), item(2, "backpack_bag"), item(3, "backpack_charm"), item(4, "vehicle_skin"),
            item(5, "weapon_skin", setOf(7)), item(6, "coat", displayId = 100), item(7, "coat"))
        val all = source.map { it.id.toString() }.toSet()
        suspend fun run(search: String, section: String, page: String, stars: Set<String> = emptySet(), vehicle: Int? = null): List<Int> {
            // Search words are the space-split search text with empty parts dropped. The map names
            // weapon 7 "M416", which lets the search "m416" find item 5.
            s.applyFilter(search, section, page, source, stars, search.split(" ").filter { it.isNotEmpty() }, 7, vehicle, mapOf(7 to "M416"), emptyMap())
            return s.shown.map { it.id }
        }
        // a search ignores section and page, matches weapon names, drops metro_ rows, keeps the star check on 收藏
        assertEquals(listOf(5), run("m416", "衣服", "人物"))
        assertEquals(emptyList<Int>(), run("n1", "衣服", "人物"))
        assertEquals(listOf(6), run("n6", "x", "收藏", setOf("6")))
        assertEquals(emptyList<Int>(), run("n7", "x", "收藏", setOf("6")))
        // charms are their own section
        assertEquals(listOf(2), run("", "背包", "人物"))
        assertEquals(listOf(3), run("", "背包挂件", "人物"))
        // a vehicle item outside every model shows only while no model is chosen
        assertEquals(listOf(4), run("", "x", "载具"))
        assertEquals(emptyList<Int>(), run("", "x", "载具", vehicle = 1))
        assertEquals(listOf(5), run("", "x", "枪械"))
        // weapons first, then by type, then displayId (or id) highest first
        assertEquals(listOf(5, 6, 7, 3, 2, 4), run("", "全部", "收藏", all))
        // The 人物 page keeps only its own kinds, so the weapon skin 5 and the vehicle skin 4 drop
        // out here.
        assertEquals(listOf(6, 7, 3, 2), run("", "收藏", "人物", all))
    }
}
