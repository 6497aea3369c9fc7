/*
 * Keeps ancestors from intercepting touches while a gesture is down or moving, and releases them
 * on up or cancel, so this nested scroll keeps its drag.
 */
package com.github.kr328.clash.servers

import android.content.Context
import android.view.MotionEvent
import android.widget.ScrollView

class LegendaryDialogScroll(context: Context) : ScrollView(context) {
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_MOVE -> parent?.requestDisallowInterceptTouchEvent(true)

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> parent?.requestDisallowInterceptTouchEvent(false)
        }
        // The superclass still decides its own interception.
        return super.onInterceptTouchEvent(ev)
    }
}
