/*
 * Builds one clickable sidebar entry per weapon in the given list: an icon above a shortened name.
 * Each entry is stored in weaponButtons under the weapon id and appended to side when it exists.
 * Icons start empty and are filled by a coroutine in the caller's scope only for weapons with a
 * non-empty icon.
 */
package com.github.kr328.clash.servers

import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.regex.Pattern

class WeaponSidebarBuilder(
    private val models: List<WardrobeOverlayService.Weapon>,
    private val service: WardrobeOverlayService,
) {
    fun build(scope: CoroutineScope) {
        models.forEach { weapon ->
            val button = LinearLayout(service).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                // The entry is highlighted only when the category is not "收藏" and weaponId matches
                // this weapon, so no weapon is highlighted while that category is active.
                background = service.rounded(
                    if (service.category != "收藏" && service.weaponId == weapon.id) {
                        service.selected
                    } else {
                        Color.TRANSPARENT
                    },
                    16,
                )
                contentDescription = "选择枪械 ${weapon.name}"
                isClickable = true
                isFocusable = true
                setOnClickListener { service.selectWeapon(weapon) }
            }
            service.weaponButtons[weapon.id] = button
            val icon = ImageView(service).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            // After trimming, one trailing weapon-type word from the list is removed. The "$"
            // anchor means a matching word elsewhere in the name is kept, so a name ending in 冲锋枪
            // loses only that ending.
            val name = Pattern.compile("(突击步枪|射手步枪|狙击枪|冲锋枪|霰弹枪|轻机枪|手枪)$")
                .matcher(weapon.name.trim())
                .replaceAll("")
            button.addView(icon, LinearLayout.LayoutParams(service.dp(68), service.dp(38)))
            button.addView(
                service.label(name, 10f).apply {
                    maxLines = 2
                    setPadding(service.dp(2), service.dp(1), service.dp(2), service.dp(1))
                    // This repeats the background condition, so the label colour and the highlight
                    // always agree.
                    setTextColor(
                        if (service.category != "收藏" && service.weaponId == weapon.id) {
                            service.blue
                        } else {
                            service.ink
                        },
                    )
                },
                LinearLayout.LayoutParams(-1, service.dp(32)),
            )
            service.side?.addView(
                button,
                LinearLayout.LayoutParams(-1, service.dp(74)).apply {
                    bottomMargin = service.dp(4)
                    marginEnd = service.dp(6)
                },
            )
            if (weapon.icon.isNotEmpty()) {
                scope.launch {
                    // Here the loaded bitmap is set as is, even when it is null. The parent check
                    // skips entries removed from the layout before loading finished.
                    val bitmap = service.loadIcon(weapon.icon)
                    if (button.parent != null) icon.setImageBitmap(bitmap)
                }
            }
        }
    }
}
