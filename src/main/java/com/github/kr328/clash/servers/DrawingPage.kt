package com.github.kr328.clash.servers

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class Swatch(val view: TextView, val color: Int)

fun WardrobeOverlayService.showDrawingPage(content: LinearLayout) {
    val d = drawing
    updatingDrawingControls = true
    drawingStatus = label(if (d.allowed) "远程已允许绘制" else "远程未开启绘制，绘制与雷达开关不可打开", 12f).also(content::addView)
    fun check(title: String, on: Boolean) =
        CheckBox(this).apply { text = title; isChecked = on; setTextColor(ink) }.also(content::addView)
    fun row(view: TextView?, vararg actions: Pair<String, () -> Unit>) = content.addView(LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        view?.let { addView(it, LinearLayout.LayoutParams(0, -2, 1f)) }
        actions.forEach { (text, action) -> addView(button(text, action), LinearLayout.LayoutParams(-2, dp(36)).apply { marginStart = dp(4) }) }
    })
    drawingFrameBox = check("绘制", d.runtimeGate.frame).also { it.setOnCheckedChangeListener(DrawingSwitchListener(this, it, 0)) }
    drawingRadarBox = check("雷达", d.runtimeGate.radar).also { it.setOnCheckedChangeListener(DrawingSwitchListener(this, it, 1)) }
    listOf(Triple("背后预警", "behind-alert", 0), Triple("血条", "health-bars", 1), Triple("名字", "names", 2), Triple("隐藏人机", "hide-ai", 3), Triple("射线", "rays", 7))
        .forEach { (title, key, id) -> check(title, d.preferences.getBoolean(key, false)).setOnCheckedChangeListener(CheckedChangeAdapter(0, DrawingCallback(this, id))) }
    check("升级枪计数器", d.upgradeCounter).setOnCheckedChangeListener(CheckedChangeAdapter(0, DrawingCallback(this, 4)))

    val font = label("字体大小 · ${d.fontSizeDp}dp", 13f)
    row(font, "−" to DrawingSizeAction(this, font, 0), "+" to DrawingSizeAction(this, font, 1))
    val radar = label("", 13f).also { showRefreshRadar(it, this) }
    row(radar, "−" to DrawingSizeAction(this, radar, 2), "+" to DrawingSizeAction(this, radar, 3))
    row(null, *arrayOf("←" to (-10 to 0), "→" to (10 to 0), "↑" to (0 to -10), "↓" to (0 to 10), "归零" to (0 to 0))
        .map { (text, step) -> text to RadarOffsetAction(this, step.first, step.second, text, radar) }.toTypedArray())
    val range = label("", 13f)
    val dot = label("", 13f)
    showRefreshRadarStyle(dot, this, range)
    row(range, "−" to RadarStyleAction(this, dot, range, 0), "+" to RadarStyleAction(this, dot, range, 1))
    row(dot, "−" to RadarStyleAction(this, dot, range, 2), "+" to RadarStyleAction(this, dot, range, 3))
    listOf(false to "方框偏移", true to "背后预警偏移").forEach { (behind, tag) ->
        val view = label("", 13f).also { showPositionControlsRefresh(behind, this, it, tag) }
        content.addView(view)
        row(null, *arrayOf("←" to (-10 to 0), "→" to (10 to 0), "↑" to (0 to -10), "↓" to (0 to 10), "归零" to (0 to 0))
            .map { (text, step) -> text to BoxOffsetAction(this, behind, step.first, step.second, text, view, tag) }.toTypedArray())
    }

    val colors = arrayListOf(Color.rgb(0, 230, 118), Color.rgb(255, 72, 72), Color.rgb(255, 214, 0), Color.rgb(41, 121, 255), Color.WHITE)
    val swatches = ArrayList<Swatch>()
    val selecting = Ref.BooleanRef()
    val selected = Ref.IntRef()
    val hsv = FloatArray(3)
    val preview = label("", 13f)
    val input = EditText(this).apply { hint = "RGB，如 FF4848"; isSingleLine = true }
    fun pick(rgb: Int, writeRgb: Boolean) =
        refreshBoxColorPicker(selecting, selected, hsv, colors, preview, swatches, input, this, rgb, writeRgb, refreshSwatches = true)
    content.addView(LinearLayout(this).apply {
        addView(preview, LinearLayout.LayoutParams(0, -2, 1f))
        addView(button("红色预设") {}.apply {
            setOnClickListener(BoxColorPickerClickListener(input, preview, this@showDrawingPage, colors, swatches, selecting, selected, hsv))
        })
    })
    content.addView(LinearLayout(this).apply {
        colors.forEach { color ->
            val view = TextView(this@showDrawingPage).apply { gravity = Gravity.CENTER; setOnClickListener { pick(color, true) } }
            swatches += Swatch(view, color)
            addView(view, LinearLayout.LayoutParams(dp(32), dp(32)).apply { marginEnd = dp(6) })
        }
    })
    content.addView(SeekBar(this).apply {
        max = 359
        setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) pick(Color.HSVToColor(floatArrayOf(progress.toFloat(), hsv[1].coerceAtLeast(.5f), hsv[2].coerceAtLeast(.5f))), true)
            }
            override fun onStartTrackingTouch(bar: SeekBar) = Unit
            override fun onStopTrackingTouch(bar: SeekBar) = Unit
        })
    })
    // Only six hex digits are a colour; anything else is refused and the colour stays
    content.addView(input)
    input.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(text: Editable) {
            if (selecting.element) return
            val rgb = text.toString().trim().removePrefix("#").takeIf { Regex("[0-9A-Fa-f]{6}").matches(it) }?.toInt(16)
            if (rgb == null) input.error = "RGB 无效，需 6 位十六进制" else pick(rgb or Color.BLACK, false)
        }
        override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) = Unit
    })
    pick(d.boxColor, true)
    updatingDrawingControls = false
}

fun showRefreshRadar(view: TextView, service: WardrobeOverlayService) {
    val d = service.drawing
    view.text = "雷达大小 · ${d.radarSize} · 偏移 ${d.radarOffsetX}, ${d.radarOffsetY}"
}

fun showRefreshRadarStyle(sizeView: TextView, service: WardrobeOverlayService, rangeView: TextView) {
    sizeView.text = "雷达点大小 · ${service.drawing.radarDotSize}"
    rangeView.text = "雷达范围 · ${service.drawing.radarRange}m"
}

fun showPositionControlsRefresh(behind: Boolean, service: WardrobeOverlayService, view: TextView, tag: String) {
    val d = service.drawing
    view.text = if (behind) "$tag · X ${d.behindOffsetX} · Y ${d.behindOffsetY}" else "$tag · X ${d.boxOffsetX} · Y ${d.boxOffsetY}"
}

fun refreshBoxColorPicker(
    selecting: Ref.BooleanRef, selected: Ref.IntRef, hsv: FloatArray, colors: ArrayList<Int>, preview: TextView,
    swatches: ArrayList<Swatch>, input: EditText, service: WardrobeOverlayService, rgb: Int, writeRgb: Boolean, refreshSwatches: Boolean,
) {
    val d = service.drawing
    d.boxColor = rgb
    d.preferences.edit().putInt("box-color", rgb).apply()
    d.layer?.requestDraw()
    Color.colorToHSV(rgb, hsv)
    selected.element = colors.indexOf(rgb)
    val hex = "%06X".format(rgb and 0xFFFFFF)
    preview.text = "方框颜色 #$hex"
    preview.setTextColor(rgb)
    input.error = null
    // The flag keeps the text watcher from treating this write as typing
    if (writeRgb) {
        selecting.element = true
        input.setText(hex)
        selecting.element = false
    }
    if (refreshSwatches) swatches.forEachIndexed { index, swatch ->
        swatch.view.background = service.rounded(swatch.color, 16)
        swatch.view.text = if (index == selected.element) "✓" else ""
    }
}
