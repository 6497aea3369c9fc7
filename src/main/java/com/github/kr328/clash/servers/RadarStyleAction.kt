package com.github.kr328.clash.servers

import android.widget.TextView

internal class RadarStyleAction(
    private val service: WardrobeOverlayService,
    private val sizeView: TextView,
    private val rangeView: TextView,
    private val action: Int,
) : () -> Unit {
    override fun invoke() {
        when (action) {
            0 -> {
                service.drawing.adjustRadarRange(-50)
                showRefreshRadarStyle(sizeView, service, rangeView)
            }
            1 -> {
                service.drawing.adjustRadarRange(50)
                showRefreshRadarStyle(sizeView, service, rangeView)
            }
            2 -> {
                service.drawing.adjustRadarDotSize(-1)
                showRefreshRadarStyle(sizeView, service, rangeView)
            }
            else -> {
                service.drawing.adjustRadarDotSize(1)
                showRefreshRadarStyle(sizeView, service, rangeView)
            }
        }
    }
}
