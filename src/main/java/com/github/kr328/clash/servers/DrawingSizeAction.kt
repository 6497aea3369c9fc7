package com.github.kr328.clash.servers

import android.widget.TextView

internal class DrawingSizeAction(
    private val service: WardrobeOverlayService,
    private val view: TextView,
    private val action: Int,
) : () -> Unit {
    override fun invoke() {
        when (action) {
            0 -> {
                service.drawing.adjustFontSize(-1)
                view.text = "字体大小 · ${service.drawing.fontSizeDp}dp"
            }
            1 -> {
                service.drawing.adjustFontSize(1)
                view.text = "字体大小 · ${service.drawing.fontSizeDp}dp"
            }
            2 -> {
                service.drawing.adjustRadarSize(-20)
                showRefreshRadar(view, service)
            }
            else -> {
                service.drawing.adjustRadarSize(20)
                showRefreshRadar(view, service)
            }
        }
    }
}
