package com.github.kr328.clash.servers

import android.widget.TextView

internal class RadarOffsetAction(
    private val service: WardrobeOverlayService,
    private val dx: Int,
    private val dy: Int,
    private val label: String,
    private val view: TextView,
) : () -> Unit {
    override fun invoke() {
        service.drawing.radarOffsetX = if (label == "归零") {
            0
        } else {
            (service.drawing.radarOffsetX + dx).coerceIn(-1000, 4000)
        }
        service.drawing.radarOffsetY = if (label == "归零") {
            0
        } else {
            (service.drawing.radarOffsetY + dy).coerceIn(-1000, 4000)
        }
        service.drawing.preferences.edit()
            .putInt("radar-offset-x", service.drawing.radarOffsetX)
            .putInt("radar-offset-y", service.drawing.radarOffsetY)
            .apply()
        service.drawing.layer?.requestDraw()
        showRefreshRadar(view, service)
    }
}
