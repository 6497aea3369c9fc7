package com.github.kr328.clash.servers

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PixelFormat
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lmwd.nt.R
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.WeakHashMap

fun WardrobeOverlayService.materialDialogBuilder() =
    MaterialAlertDialogBuilder(ContextThemeWrapper(this, R.style.Theme_MaterialComponents_DayNight_NoActionBar))

fun WardrobeOverlayService.compactListDialog(builder: MaterialAlertDialogBuilder, title: String, box: LinearLayout): AlertDialog =
    builder.setTitle(title).setView(LegendaryDialogScroll(builder.context).apply { addView(box) })
        .setNegativeButton("关闭", null).create()

// A Service has no window token, so its dialogs go over other apps
fun WardrobeOverlayService.showDialog(dialog: Dialog) {
    dialog.window?.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
    dialog.show()
}

fun WardrobeOverlayService.choiceTile(ctx: Context, title: String, iconRes: Int, imageUrl: String?, onClick: () -> Unit): WardrobeOverlayService.ChoiceTile {
    val icon = ImageView(ctx).apply { setImageResource(iconRes) }
    val text = TextView(ctx).apply { this.text = title; textSize = 14f; setTextColor(ink) }
    val mark = RadioButton(ctx).apply { isClickable = false }
    val card = MaterialCardView(ctx).apply {
        radius = dp(12).toFloat()
        addView(LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(10), dp(6), dp(6), dp(6))
            addView(icon, LinearLayout.LayoutParams(dp(36), dp(36)))
            addView(text, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(10) })
            addView(mark)
        })
        setOnClickListener { onClick() }
    }
    if (!imageUrl.isNullOrEmpty()) scope.launch { loadIcon(imageUrl)?.let(icon::setImageBitmap) }
    return WardrobeOverlayService.ChoiceTile(card, text, mark)
}

fun WardrobeOverlayService.selectTile(tile: WardrobeOverlayService.ChoiceTile, selected: Boolean) {
    tile.mark.isChecked = selected
    tile.card.strokeWidth = if (selected) dp(2) else 0
    tile.card.strokeColor = blue
    tile.title.setTextColor(if (selected) blue else ink)
}

fun WardrobeOverlayService.Companion.showSettingsSection(box: LinearLayout, ctx: Context, service: WardrobeOverlayService, title: String) {
    box.addView(TextView(ctx).apply {
        text = title
        textSize = 12f
        setTextColor(service.blue)
        setPadding(service.dp(2), service.dp(10), service.dp(2), service.dp(4))
    })
}

fun WardrobeOverlayService.Companion.showSettingsAction(
    box: LinearLayout, service: WardrobeOverlayService, ctx: Context, title: String, iconRes: Int, onClick: () -> Unit,
) {
    box.addView(TextView(ctx).apply {
        text = title
        textSize = 14f
        setTextColor(service.ink)
        gravity = Gravity.CENTER_VERTICAL
        minHeight = service.dp(48)
        setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0)
        compoundDrawablePadding = service.dp(10)
        setPadding(service.dp(12), 0, service.dp(12), 0)
        background = service.rounded(service.container, 12)
        setOnClickListener { onClick() }
    }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = service.dp(6) })
}

private val logoListeners = WeakHashMap<WardrobeOverlayService, SharedPreferences.OnSharedPreferenceChangeListener>()

// Packaged catalog rows are [id, name]; a pick written to game_logo is handed to the engine
fun WardrobeOverlayService.loadLogos() {
    val items = assets.open("fwq/logo-catalog.json").bufferedReader().use { JSONObject(it.readText()) }.getJSONArray("items")
    logos = List(items.length()) { items.getJSONArray(it).let { row -> row.getInt(0) to row.getString(1) } }
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        if (key == "game_logo") scope.launch { LogoTileSync(this@loadLogos, prefs.getInt(key, 10015)).sync() }
    }
    logoListeners[this] = listener
    prefs.registerOnSharedPreferenceChangeListener(listener)
    // A counter left on comes back with the panel, when overlays are allowed
    if (drawing.upgradeCounter && Settings.canDrawOverlays(this)) showUpgradeCounterOverlay()
}

suspend fun WardrobeOverlayService.syncLogo(id: Int, force: Boolean) {
    if (!force && prefs.getInt("game_logo_synced", 0) == id) return
    val answer = runCatching { client.request(JSONObject().put("op", "logo-select").put("logo", id)) }
        .getOrElse { JSONObject().put("error", it.message ?: "发送失败") }
    val name = logos.firstOrNull { it.first == id }?.second ?: id.toString()
    if (answer.optBoolean("ok")) {
        prefs.edit().putInt("game_logo_synced", id).apply()
        setStatus("Logo 已保存：$name")
    } else {
        setStatus("Logo 已选 $name，引擎未接收：${answer.optString("error")}")
    }
}

fun WardrobeOverlayService.showUpgradeCounterOverlay() {
    drawing.upgradeCounter = true
    if (upgradeCounterView != null) return
    val view = label("升级枪计数 · 等待击杀记录", 12f).apply {
        setTextColor(Color.WHITE)
        background = rounded(Color.argb(160, 0, 0, 0), 10)
        setPadding(dp(10), dp(4), dp(10), dp(4))
    }
    windowManager.addView(
        view,
        WindowManager.LayoutParams(
            -2, -2, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.END
            y = dp(80)
        },
    )
    upgradeCounterView = view
}

fun WardrobeOverlayService.hideUpgradeCounterOverlay() {
    drawing.upgradeCounter = false
    upgradeCounterView?.let { runCatching { windowManager.removeView(it) } }
    upgradeCounterView = null
}

// Removes the windows this file and the drawing controller added, the settings dialog too; the saved switches stay as they are
fun WardrobeOverlayService.releaseSettingsOverlays() {
    settingsDialog?.dismiss()
    settingsDialog = null
    upgradeCounterView?.let { runCatching { windowManager.removeView(it) } }
    upgradeCounterView = null
    drawing.release()
    logoListeners.remove(this)?.let(prefs::unregisterOnSharedPreferenceChangeListener)
}
