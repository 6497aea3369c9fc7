/*
 * Handles a tap on a colour picker control by passing one fixed colour to refreshBoxColorPicker,
 * along with the picker's shared state: input, preview, colour list, swatches, selection refs and
 * HSV array.
 */
package com.github.kr328.clash.servers

import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.TextView

import java.util.ArrayList

import kotlin.jvm.internal.Ref

internal class BoxColorPickerClickListener(
    private val input: EditText,
    private val preview: TextView,
    private val service: WardrobeOverlayService,
    private val colors: ArrayList<Int>,
    private val swatches: ArrayList<Swatch>,
    private val selecting: Ref.BooleanRef,
    private val selected: Ref.IntRef,
    private val hsv: FloatArray
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Every tap passes this same colour: red 255, green 72, blue 72.
        val rgb = Color.rgb(255, 72, 72)
        refreshBoxColorPicker(selecting, selected, hsv, colors, preview, swatches, input, service, rgb, writeRgb = true, refreshSwatches = true)
    }
}
