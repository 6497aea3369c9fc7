/*
 * Decodes an asset image downsampled toward twice dp(180). A bounds-only pass reads the size, a
 * power-of-two inSampleSize is chosen, then a second pass decodes. Any exception yields null.
 */
package com.github.kr328.clash.servers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlin.math.max

internal suspend fun WardrobeOverlayService.decodeIcon(path: String): Bitmap? = try {
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    assets.open(path).use { BitmapFactory.decodeStream(it, null, options) }
    var sample = 1
    val target = dp(180) * 2
    // With a 720 target, a 1500-pixel side gives 2 (750), then 4 (375).
    while (max(options.outWidth, options.outHeight) / sample > target) sample *= 2
    assets.open(path).use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    }
} catch (e: Exception) {
    null
}
