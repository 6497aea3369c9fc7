package com.github.kr328.clash.servers

import android.content.Context
import android.widget.CheckBox
import android.widget.CompoundButton

internal class DrawingSwitchListener(
    private val service: WardrobeOverlayService,
    private val box: CheckBox,
    private val action: Int,
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
        when (action) {
            0 -> if (!service.updatingDrawingControls) {
                service.drawing.allowed = service.getSharedPreferences("remote-presentation", Context.MODE_PRIVATE)
                    .getBoolean("drawing_enabled", false)
                val drawing = service.drawing
                if (drawing.runtimeGate.frame(checked)) {
                    drawing.layer?.clear()
                }
                drawing.updateLayer()
                drawing.layer?.requestDraw()
                // The gate may refuse the change, so mirror its actual state
                if (box.isChecked != service.drawing.runtimeGate.frame) {
                    box.isChecked = service.drawing.runtimeGate.frame
                }
            }
            else -> if (!service.updatingDrawingControls) {
                service.drawing.allowed = service.getSharedPreferences("remote-presentation", Context.MODE_PRIVATE)
                    .getBoolean("drawing_enabled", false)
                service.drawing.setFeature("radar", checked)
                if (box.isChecked != service.drawing.runtimeGate.radar) {
                    box.isChecked = service.drawing.runtimeGate.radar
                }
            }
        }
    }
}
