package com.github.kr328.clash.servers

import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.core.fwq.NativePackets
import com.google.android.material.card.MaterialCardView
import com.google.android.material.switchmaterial.SwitchMaterial
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private var engine = 0L

    @After
    fun stop() {
        if (engine != 0L) NativePackets.close(engine)
    }

    private fun service() = Robolectric.buildService(WardrobeOverlayService::class.java).create()

    private fun startEngine(s: WardrobeOverlayService, edit: (File) -> Unit = {}) {
        val dir = Files.createTempDirectory("profile").toFile()
        listOf("wardrobe.json", "legendary-melee-catalog.json", "legendary-pistol-catalog.json").forEach { File(dir, it).writeBytes(s.assets.open(it).readBytes()) }
        edit(dir)
        engine = NativePackets.start(dir.path)
    }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun dialog() = views(ShadowDialog.getLatestDialog().window!!.decorView)
    private fun title(card: View) = views(card).first { it is TextView && it !is RadioButton }.let { (it as TextView).text.toString() }
    private fun tile(name: String) = dialog().filterIsInstance<MaterialCardView>().first { title(it) == name }
    private fun marked() = dialog().filterIsInstance<MaterialCardView>().filter { c -> views(c).any { it is RadioButton && it.isChecked } }.map(::title)
    private fun loading() = dialog().filterIsInstance<TextView>().first { it.accessibilityLiveRegion == View.ACCESSIBILITY_LIVE_REGION_POLITE }
    private fun List<View>.text(text: String) = filterIsInstance<TextView>().first { it.text.toString() == text }

    private fun idleUntil(check: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    private fun page(s: WardrobeOverlayService, profile: Boolean = false) =
        views(LinearLayout(s).apply { orientation = LinearLayout.VERTICAL; if (profile) s.showProfilePage(this) else s.showDrawingPage(this) })

    @Test
    fun logoPickIsHandedToEngineAndKept() {
        val c = service()
        startEngine(c.get())
        WardrobeOverlayServiceLambda(c.get(), 13)()
        tile("Logo 3").performClick()
        idleUntil { c.get().status.startsWith("Logo") }
        assertEquals("Logo 已保存：Logo 3", c.get().status)
        c.destroy()
        val again = service().get()
        WardrobeOverlayServiceLambda(again, 13)()
        assertEquals(listOf("Logo 3"), marked())
    }

    @Test
    fun meleeChoiceThenRestoreMarksRows() {
        val s = service().get()
        startEngine(s)
        WardrobeOverlayServiceLambda(s, 14)()
        idleUntil { !loading().text.startsWith("正在") }
        assertEquals(listOf("恢复默认"), marked())
        tile("传世近战 3").performClick()
        idleUntil { !loading().text.startsWith("正在") }
        assertTrue(loading().text.toString(), loading().text.contains("传世近战 3"))
        assertEquals(listOf("传世近战 3"), marked())
        tile("恢复默认").performClick()
        idleUntil { !loading().text.startsWith("正在") }
        assertTrue(loading().text.startsWith("已恢复默认"))
        assertEquals(listOf("恢复默认"), marked())
    }

    @Test
    fun pistolReceiptTheCatalogRejectsIsNotConfirmed() {
        val s = service().get()
        // The engine's catalog knows a choice the packaged one does not, so its receipt cannot pass
        startEngine(s) { File(it, "legendary-pistol-catalog.json").writeText(File(it, "legendary-pistol-catalog.json").readText().replace("9808071", "9808072")) }
        NativePackets.control(JSONObject().put("op", "legendary-pistol-select").put("choice", 9808072).put("requestId", "t").toString())
        WardrobeOverlayServiceLambda(s, 15)()
        idleUntil { !loading().text.startsWith("正在") }
        assertEquals("选择尚未确认，请关闭后重新打开", loading().text.toString())
    }

    @Test
    fun counterSwitchAddsAndRemovesItsOverlay() {
        ShadowSettings.setCanDrawOverlays(true)
        val c = service()
        WardrobeOverlayServiceLambda(c.get(), 9)()
        dialog().filterIsInstance<SwitchMaterial>().single().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(c.get().upgradeCounterView!!.isAttachedToWindow)
        c.destroy()
        // A counter left on comes back with the next panel
        val s = service().get()
        shadowOf(Looper.getMainLooper()).idle()
        val view = s.upgradeCounterView!!
        assertTrue(view.isAttachedToWindow)
        WardrobeOverlayServiceLambda(s, 9)()
        val switch = dialog().filterIsInstance<SwitchMaterial>().single()
        assertTrue(switch.isChecked)
        switch.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(s.upgradeCounterView)
        assertFalse(view.isAttachedToWindow || s.drawing.upgradeCounter)
    }

    @Test
    fun destroyRemovesPanelAndItsSettingsAndRemembersIt() {
        ShadowSettings.setCanDrawOverlays(true)
        val s = service().get()
        val window = s.window!!
        assertTrue(window.isAttachedToWindow)
        WardrobeOverlayServiceLambda(s, 9)()
        val settings = ShadowDialog.getLatestDialog()
        dialog().text("销毁悬浮窗").performClick()
        assertFalse(window.isAttachedToWindow || settings.isShowing)
        assertTrue(s.prefs.getBoolean("overlay_user_destroyed", false))
    }

    @Test
    fun drawingGateFollowsRemotePermission() {
        val s = service().get()
        val p = page(s)
        val frame = p.filterIsInstance<CheckBox>().first { it.text == "绘制" }
        val radar = p.filterIsInstance<CheckBox>().first { it.text == "雷达" }
        frame.performClick()
        radar.performClick()
        assertFalse(frame.isChecked || radar.isChecked)
        assertNull(s.drawing.layer)
        s.getSharedPreferences("remote-presentation", 0).edit().putBoolean("drawing_enabled", true).commit()
        frame.performClick()
        radar.performClick()
        assertTrue(frame.isChecked && radar.isChecked)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(s.drawing.layer!!.isAttachedToWindow)
        // A remote switch-off closes the gate and takes the layer down at once
        s.sendBroadcast(Intent(Intents.ACTION_PRESENTATION_CHANGED).setPackage(s.packageName).putExtra("drawing_allowed", false))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(s.drawing.layer)
        assertFalse(s.drawing.runtimeGate.frame || s.drawing.runtimeGate.radar || frame.isChecked || radar.isChecked)
        val status = p.filterIsInstance<TextView>().first()
        assertEquals("远程已关闭绘制", status.text.toString())
        // A switch-on shows on the open page; the boxes wait for the user
        s.sendBroadcast(Intent(Intents.ACTION_PRESENTATION_CHANGED).setPackage(s.packageName).putExtra("drawing_allowed", true))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("远程已允许绘制", status.text.toString())
        assertFalse(s.drawing.runtimeGate.frame || frame.isChecked)
    }

    @Test
    fun drawingSettingsSurviveRestartAndReset() {
        val c = service()
        val p = page(c.get())
        p.text("+").performClick()
        p.text("→").performClick()
        p.filterIsInstance<CheckBox>().first { it.text == "血条" }.performClick()
        c.destroy()
        val s = service().get()
        val again = page(s)
        assertNotNull(again.text("字体大小 · 13dp"))
        assertTrue(again.filterIsInstance<CheckBox>().first { it.text == "血条" }.isChecked)
        val radar = again.filterIsInstance<TextView>().first { it.text.startsWith("雷达大小") }
        assertTrue(radar.text.endsWith("偏移 10, 0"))
        again.text("归零").performClick()
        assertTrue(radar.text.endsWith("偏移 0, 0"))
        assertEquals(0, s.drawing.preferences.getInt("radar-offset-x", -1))
    }

    @Test
    fun boxColourRefusesInvalidRgb() {
        val s = service().get()
        val p = page(s)
        val input = p.filterIsInstance<EditText>().single()
        input.setText("12345G")
        assertNotNull(input.error)
        assertEquals(Color.rgb(0, 230, 118), s.drawing.boxColor)
        input.setText("#123456")
        assertEquals(Color.rgb(0x12, 0x34, 0x56), s.drawing.boxColor)
        p.text("红色预设").performClick()
        assertEquals(Color.rgb(255, 72, 72), s.drawing.boxColor)
        assertEquals("FF4848", input.text.toString())
    }

    @Test
    fun profileDefaultsSaveAndRefusals() {
        val c = service()
        startEngine(c.get())
        val s = c.get()
        val p = page(s, profile = true)
        val fields = p.filterIsInstance<EditText>()
        assertEquals("美化@DemoUser", fields[0].text.toString())
        assertEquals("100", fields[4].text.toString())
        val save = p.text("保存资料")
        fields[4].setText("101")
        save.performClick()
        idleUntil { s.profileSaveJob?.isActive == false }
        assertEquals("游戏等级范围为 1–100", s.status)
        fields[4].setText("55")
        fields[0].setText("  ")
        save.performClick()
        idleUntil { s.profileSaveJob?.isActive == false }
        assertEquals("名字需要 1–32 个有效字符", s.status)
        assertNull(s.prefs.getString("personal_profile", null))
        fields[0].setText("新名字")
        save.performClick()
        save.performClick()
        assertEquals("正在保存资料，请稍候", s.status)
        idleUntil { s.profileSaveJob?.isActive == false }
        assertEquals("资料已保存，进入游戏后生效", s.status)
        c.destroy()
        val again = page(service().get(), profile = true).filterIsInstance<EditText>()
        assertEquals("新名字", again[0].text.toString())
        assertEquals("55", again[4].text.toString())
    }
}
