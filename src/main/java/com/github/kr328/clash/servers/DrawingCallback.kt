package com.github.kr328.clash.servers

import kotlinx.coroutines.launch
import org.json.JSONObject

internal class DrawingCallback(
    private val service: WardrobeOverlayService,
    private val action: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (action) {
            0 -> service.drawing.setFeature("behind-alert", value as Boolean)
            1 -> service.drawing.setFeature("health-bars", value as Boolean)
            2 -> service.drawing.setFeature("names", value as Boolean)
            3 -> service.drawing.setFeature("hide-ai", value as Boolean)
            4 -> {
                val enabled = value as Boolean
                service.drawing.setFeature("upgrade-counter", enabled)
                service.drawingStatus?.text = if (enabled) "升级枪计数器已开启 · 等待击杀记录" else "升级枪计数器已关闭"
            }
            5 -> {
                val data = value as JSONObject
                if (service.profileSaveJob?.isActive == true) {
                    service.setStatus("正在保存资料，请稍候")
                } else {
                    service.profilePage?.setSaving(true)
                    service.profileSaveJob = service.scope.launch { savePersonalProfile(service, data) }
                }
            }
            6 -> {
                val enabled = value as Boolean
                val drawing = service.drawing
                // A changed frame state wipes whatever the layer drew before
                if (drawing.runtimeGate.frame(enabled)) {
                    drawing.layer?.clear()
                }
                drawing.updateLayer()
                drawing.layer?.requestDraw()
            }
            7 -> service.drawing.setFeature("rays", value as Boolean)
            else -> service.drawingStatus?.text = value as String
        }
    }
}
