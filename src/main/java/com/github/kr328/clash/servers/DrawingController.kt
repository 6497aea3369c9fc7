package com.github.kr328.clash.servers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.view.View
import android.view.WindowManager
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.service.util.registerReceiverSelf

// Drawing settings of the panel, the remote permission gate and the touch-through layer that draws them.
class DrawingController(private val service: WardrobeOverlayService) {
    val preferences = service.getSharedPreferences("drawing", Context.MODE_PRIVATE)!!
    var allowed = remoteAllowed()
    val runtimeGate = RuntimeGate()
    var layer: Layer? = null
    var fontSizeDp = preferences.getInt("font-size", 12)
    var radarSize = preferences.getInt("radar-size", 200)
    var radarRange = preferences.getInt("radar-range", 200)
    var radarDotSize = preferences.getInt("radar-dot-size", 4)
    var radarOffsetX = preferences.getInt("radar-offset-x", 0)
    var radarOffsetY = preferences.getInt("radar-offset-y", 0)
    var boxOffsetX = preferences.getInt("box-offset-x", 0)
    var boxOffsetY = preferences.getInt("box-offset-y", 0)
    var behindOffsetX = preferences.getInt("behind-offset-x", 0)
    var behindOffsetY = preferences.getInt("behind-offset-y", 0)
    var boxColor = preferences.getInt("box-color", Color.rgb(0, 230, 118))
    var upgradeCounter: Boolean
        get() = preferences.getBoolean("upgrade-counter", false)
        set(on) = preferences.edit().putBoolean("upgrade-counter", on).apply()

    // A remote switch-off closes the gate at once; a switch-on only lets the user turn drawing on again.
    // The open page's boxes and status line follow the gate, without acting as clicks.
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            allowed = intent.getBooleanExtra("drawing_allowed", remoteAllowed())
            if (!allowed) {
                runtimeGate.frame(false)
                runtimeGate.radar(false)
                updateLayer()
            }
            service.updatingDrawingControls = true
            service.drawingFrameBox?.isChecked = runtimeGate.frame
            service.drawingRadarBox?.isChecked = runtimeGate.radar
            service.updatingDrawingControls = false
            service.drawingStatus?.text = if (allowed) "远程已允许绘制" else "远程已关闭绘制"
        }
    }

    init {
        val filter = IntentFilter(Intents.ACTION_PRESENTATION_CHANGED)
        service.registerReceiverSelf(receiver, filter)
    }

    private fun remoteAllowed() =
        service.getSharedPreferences("remote-presentation", Context.MODE_PRIVATE).getBoolean("drawing_enabled", false)

    // Runtime switches: never persisted, refused while the remote permission is off
    inner class RuntimeGate {
        var frame = false
            private set
        var radar = false
            private set

        fun frame(enabled: Boolean): Boolean {
            val next = enabled && allowed
            return (next != frame).also { frame = next }
        }

        fun radar(enabled: Boolean): Boolean {
            val next = enabled && allowed
            return (next != radar).also { radar = next }
        }
    }

    fun setFeature(name: String, on: Boolean) {
        when (name) {
            "radar" -> runtimeGate.radar(on)
            "upgrade-counter" -> if (on) service.showUpgradeCounterOverlay() else service.hideUpgradeCounterOverlay()
            else -> preferences.edit().putBoolean(name, on).apply()
        }
        layer?.requestDraw()
    }

    fun adjustFontSize(delta: Int) {
        fontSizeDp = (fontSizeDp + delta).coerceIn(8, 32)
        save("font-size", fontSizeDp)
    }

    fun adjustRadarSize(delta: Int) {
        radarSize = (radarSize + delta).coerceIn(100, 600)
        save("radar-size", radarSize)
    }

    fun adjustRadarRange(delta: Int) {
        radarRange = (radarRange + delta).coerceIn(50, 1000)
        save("radar-range", radarRange)
    }

    fun adjustRadarDotSize(delta: Int) {
        radarDotSize = (radarDotSize + delta).coerceIn(2, 12)
        save("radar-dot-size", radarDotSize)
    }

    private fun save(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
        layer?.requestDraw()
    }

    // The layer window exists exactly while the frame gate is open
    fun updateLayer() {
        val current = layer
        if (runtimeGate.frame && current == null) {
            layer = Layer().also {
                service.windowManager.addView(
                    it,
                    WindowManager.LayoutParams(
                        -1, -1, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT,
                    ),
                )
            }
        } else if (!runtimeGate.frame && current != null) {
            runCatching { service.windowManager.removeView(current) }
            layer = null
        }
    }

    fun release() {
        runtimeGate.frame(false)
        updateLayer()
        runCatching { service.unregisterReceiver(receiver) }
    }

    inner class Layer : View(service) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private var blank = false

        fun clear() {
            blank = true
            invalidate()
        }

        fun requestDraw() {
            blank = false
            invalidate()
        }

        // No entity source exists, so only the radar frame the settings describe is drawn
        override fun onDraw(canvas: Canvas) {
            if (blank || !runtimeGate.radar) return
            val density = resources.displayMetrics.density
            val half = radarSize * density / 2
            val cx = radarOffsetX + half
            val cy = radarOffsetY + half
            paint.style = Paint.Style.FILL
            paint.color = Color.argb(90, 0, 0, 0)
            canvas.drawCircle(cx, cy, half, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = density
            paint.color = boxColor
            canvas.drawCircle(cx, cy, half, paint)
            canvas.drawCircle(cx, cy, half / 2, paint)
            canvas.drawLine(cx - half, cy, cx + half, cy, paint)
            canvas.drawLine(cx, cy - half, cx, cy + half, paint)
            paint.style = Paint.Style.FILL
            canvas.drawCircle(cx, cy, radarDotSize * density, paint)
            paint.textSize = fontSizeDp * density
            canvas.drawText("${radarRange}m", cx - half, cy + half + paint.textSize, paint)
        }
    }
}
