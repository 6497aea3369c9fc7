package com.github.kr328.clash.servers

import android.widget.TextView

internal class BoxOffsetAction(
    private val service: WardrobeOverlayService,
    private val behind: Boolean,
    private val dx: Int,
    private val dy: Int,
    private val label: String,
    private val view: TextView,
    private val tag: String,
) : () -> Unit {
    override fun invoke() {
        val reset = label == "归零"
        val preferences = service.drawing.preferences
        if (behind) {
            service.drawing.behindOffsetX = if (reset) 0 else (service.drawing.behindOffsetX + dx).coerceIn(-1000, 1000)
            service.drawing.behindOffsetY = if (reset) 0 else (service.drawing.behindOffsetY + dy).coerceIn(-1000, 1000)
            preferences.edit()
                .putInt("behind-offset-x", service.drawing.behindOffsetX)
                .putInt("behind-offset-y", service.drawing.behindOffsetY)
                .apply()
        } else {
            service.drawing.boxOffsetX = if (reset) 0 else (service.drawing.boxOffsetX + dx).coerceIn(-1000, 1000)
            service.drawing.boxOffsetY = if (reset) 0 else (service.drawing.boxOffsetY + dy).coerceIn(-1000, 1000)
            preferences.edit()
                .putInt("box-offset-x", service.drawing.boxOffsetX)
                .putInt("box-offset-y", service.drawing.boxOffsetY)
                .apply()
        }
        service.drawing.layer?.requestDraw()
        showPositionControlsRefresh(behind, service, view, tag)
    }
}
