package com.github.kr328.clash.servers

import android.widget.CompoundButton

@Suppress("UNCHECKED_CAST")
internal class CheckedChangeAdapter(
    private val action: Int,
    private val target: Any,
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
        when (action) {
            0 -> (target as (Boolean) -> Unit).invoke(checked)
            else -> (target as WardrobeOverlayService).drawing.setFeature("upgrade-counter", checked)
        }
    }
}
