package com.github.kr328.clash.servers

import android.content.Context
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.core.view.doOnPreDraw

internal class CollapseRunnable(
    private val service: WardrobeOverlayService,
    private val layout: FrameLayout,
    private val collapsing: Boolean,
    private val params: WindowManager.LayoutParams,
    private val timestamp: Long,
) : Runnable {
    override fun run() {
        if (service.window != layout) {
            return
        }
        if (collapsing) {
            service.expandedX = params.x
            service.expandedY = params.y
            val manager = service.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.hideSoftInputFromWindow(layout.windowToken, 0)
            service.panel?.clearFocus()
            // A collapsed window must not take input focus
            params.flags = params.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        } else {
            params.flags = params.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
        }
        service.collapsed = collapsing
        layout.doOnPreDraw {
            service.window = null
            service.addWindow(params.width, params.height, params.x, params.y, animateFromCenter = true)
        }
        service.applyMorph(if (collapsing) 1f else 0f)
        layout.requestLayout()
    }
}
