/*
 * Builds one clickable sidebar entry per vehicle model in the service: a vertical column with an
 * icon above a name label of up to two lines. Each entry is stored in vehicleButtons under the
 * vehicle id and appended to the service's side container when that container exists. A
 * placeholder picture is drawn once per symbol and kept in the service cache, so vehicles that
 * share a symbol reuse one bitmap. When a vehicle has a non-empty icon, a coroutine in the
 * caller's scope loads it and replaces the placeholder if the entry is still attached.
 */
package com.github.kr328.clash.servers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale

class VehicleSidebarBuilder(private val service: WardrobeOverlayService) {
    fun build(scope: CoroutineScope) {
        service.vehicleModels.forEach { vehicle ->
            val button = LinearLayout(service).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                // The background is highlighted only when category equals "vehicle:" plus this id.
                // For example, category "vehicle:7" highlights only the vehicle whose id is 7, and
                // every other entry stays transparent.
                background = service.rounded(
                    if (service.category == "vehicle:${vehicle.id}") service.selected else Color.TRANSPARENT,
                    16,
                )
                contentDescription = "选择载具 ${vehicle.name}"
                isClickable = true
                isFocusable = true
                // A click hands the vehicle to selectVehicle.
                setOnClickListener { service.selectVehicle(vehicle) }
            }
            service.vehicleButtons[vehicle.id] = button
            val icon = ImageView(service).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                val symbol = vehicle.symbol
                val cacheKey = "vehicle-family:$symbol"
                // The cache is checked first. On a miss, a 136x76 dp bitmap is generated, and
                // coerceAtLeast(1) keeps each side at least 1 px, because createBitmap throws for
                // a zero width or height.
                val bitmap = service.cache[cacheKey] ?: Bitmap.createBitmap(
                    service.dp(136).coerceAtLeast(1),
                    service.dp(76).coerceAtLeast(1),
                    Bitmap.Config.ARGB_8888,
                ).also { generated ->
                    val canvas = Canvas(generated)
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                    paint.color = Color.rgb(232, 238, 247)
                    // Draws a light card inset 2 px from every edge, with 12 dp rounded corners.
                    canvas.drawRoundRect(
                        2f,
                        2f,
                        generated.width - 2f,
                        generated.height - 2f,
                        service.dp(12).toFloat(),
                        service.dp(12).toFloat(),
                        paint,
                    )
                    paint.color = Color.rgb(75, 104, 145)
                    val cx = generated.width / 2f
                    // The shape is centred at 43% of the height to leave room below for the symbol
                    // text. For example, a 228 px tall bitmap gives cy = 98.04 px.
                    val cy = generated.height * 0.43f
                    // Circle for deer and horse; a cross of two bars for plane, helicopter and
                    // drone; two wheels joined by a peak for bicycle, motorcycle and board; an
                    // oval for boat; a rounded bar for any other symbol.
                    when (symbol) {
                        "deer", "horse" -> canvas.drawCircle(cx, cy, service.dp(15).toFloat(), paint)
                        "plane", "helicopter", "drone" -> {
                            canvas.drawRect(cx - service.dp(4), cy - service.dp(20), cx + service.dp(4), cy + service.dp(17), paint)
                            canvas.drawRect(cx - service.dp(25), cy - service.dp(2), cx + service.dp(25), cy + service.dp(4), paint)
                        }
                        "bicycle", "motorcycle", "board" -> {
                            // Wheels are drawn as outlines. The style is set back to FILL after
                            // them so that the shapes and text that follow are drawn filled.
                            paint.style = Paint.Style.STROKE
                            paint.strokeWidth = service.dp(3).toFloat()
                            canvas.drawCircle(cx - service.dp(18), cy + service.dp(8), service.dp(9).toFloat(), paint)
                            canvas.drawCircle(cx + service.dp(18), cy + service.dp(8), service.dp(9).toFloat(), paint)
                            canvas.drawLine(cx - service.dp(18), cy + service.dp(8), cx, cy - service.dp(6), paint)
                            canvas.drawLine(cx, cy - service.dp(6), cx + service.dp(18), cy + service.dp(8), paint)
                            paint.style = Paint.Style.FILL
                        }
                        "boat" -> canvas.drawOval(cx - service.dp(28), cy - service.dp(2), cx + service.dp(28), cy + service.dp(13), paint)
                        else -> canvas.drawRoundRect(
                            cx - service.dp(27),
                            cy - service.dp(13),
                            cx + service.dp(27),
                            cy + service.dp(13),
                            service.dp(7).toFloat(),
                            service.dp(7).toFloat(),
                            paint,
                        )
                    }
                    paint.color = Color.rgb(55, 72, 100)
                    paint.textAlign = Paint.Align.CENTER
                    paint.textSize = service.dp(9).toFloat()
                    // Locale.ROOT makes the upper-casing independent of the device language. The
                    // text baseline sits 7 dp above the bitmap's bottom edge.
                    canvas.drawText(symbol.uppercase(Locale.ROOT), cx, generated.height - service.dp(7).toFloat(), paint)
                    // The bitmap is stored only on a miss, so later vehicles with the same symbol
                    // get it from the cache.
                    service.cache.put(cacheKey, generated)
                }
                setImageBitmap(bitmap)
            }
            // The image view is half the bitmap's dp size, and FIT_CENTER scales the bitmap down
            // while keeping its aspect ratio.
            button.addView(icon, LinearLayout.LayoutParams(service.dp(68), service.dp(38)))
            val name = vehicle.name
            button.addView(
                service.label(name, 10f).apply {
                    maxLines = 2
                    setPadding(service.dp(2), service.dp(1), service.dp(2), service.dp(1))
                    // This repeats the background's category test, so the label turns blue exactly
                    // when the entry is highlighted.
                    setTextColor(if (service.category == "vehicle:${vehicle.id}") service.blue else service.ink)
                },
                LinearLayout.LayoutParams(-1, service.dp(32)),
            )
            // When side is null, the button is still built and registered in vehicleButtons but is
            // not shown.
            service.side?.addView(
                button,
                LinearLayout.LayoutParams(-1, service.dp(74)).apply {
                    bottomMargin = service.dp(4)
                    marginEnd = service.dp(6)
                },
            )
            if (vehicle.icon.isNotEmpty()) {
                scope.launch {
                    // A null result from loadIcon leaves the placeholder in place. The parent
                    // check skips entries that were detached before loading finished.
                    service.loadIcon(vehicle.icon)?.let { bitmap ->
                        if (button.parent != null) icon.setImageBitmap(bitmap)
                    }
                }
            }
        }
    }
}
