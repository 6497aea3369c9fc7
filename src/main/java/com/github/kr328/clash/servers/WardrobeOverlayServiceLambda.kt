/*
 * Acts as one function object whose integer action picks one of many bodies. Codes 0 to 8 build
 * values the service uses: clients, catalogs parsed from bundled JSON assets, selection states,
 * preferences, a copied favorites set and the window manager. Codes 9 to 15 run UI work: the
 * settings dialog, the logo picker, the two legendary weapon pickers, collapsing and switching to
 * favorites. Every other code, including 16, tears the service down. Dialog bodies fill a vertical
 * LinearLayout in the builder's themed context, then pass it to compactListDialog and showDialog.
 * Nested click handlers build fresh instances with codes 13 to 16, so these numbers must stay in
 * step with the branches.
 */
package com.github.kr328.clash.servers

import android.app.Service
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog

import com.github.kr328.clash.common.util.LegendaryMeleeGlobalSelectionState
import com.github.kr328.clash.common.util.LegendaryPistolSelectionState
import com.github.kr328.clash.common.util.LocalLegendaryMeleeCatalog
import com.github.kr328.clash.common.util.LocalLegendaryPistolCatalog
import com.lmwd.nt.R

import org.json.JSONObject

// One function object for the service's lazy values and click handlers; action picks the body.
class WardrobeOverlayServiceLambda(
    private val service: WardrobeOverlayService,
    private val action: Int,
) : () -> Any {
    /**
     * Value branches return the object they build, and UI branches return Unit. Because the result
     * is typed Any, a caller that wants a value must cast it.
     */
    override fun invoke(): Any {
        return when (action) {
            0 -> CosmeticClient(service)
            1 -> GameOverlayController(service, service.scope) { service.restoreOverlaysAfterTmgForeground() }
            // The whole asset is read as UTF-8 text, and use closes the reader before the text is
            // parsed into a JSONObject. A missing asset or malformed JSON throws here.
            2 -> LocalLegendaryMeleeCatalog(
                service.assets.open("legendary-melee-catalog.json").bufferedReader(Charsets.UTF_8).use { it.readText() }.let(::JSONObject),
            )
            // service.legendaryMeleeCatalog is read at construction, so that catalog must already
            // resolve when this state is built.
            3 -> LegendaryMeleeGlobalSelectionState(service.legendaryMeleeCatalog)
            4 ->
                LocalLegendaryPistolCatalog(
                    service.assets.open("legendary-pistol-catalog.json").bufferedReader(Charsets.UTF_8).use { it.readText() }.let(::JSONObject),
                )
            5 -> LegendaryPistolSelectionState(service.legendaryPistolCatalog)
            6 -> service.getSharedPreferences("wardrobe_panel", Context.MODE_PRIVATE)
            // The stored set is copied into a new insertion-ordered LinkedHashSet instead of the
            // set from getStringSet being kept. A missing key gives an empty set.
            7 -> LinkedHashSet(service.prefs.getStringSet("favorites", emptySet()).orEmpty())
            8 -> service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            9 -> {
                // All child views are built from the builder's context, so they take the dialog's
                // theme and not the service's.
                val builder = service.materialDialogBuilder()
                val ctx = builder.context
                val box =
                    LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(service.dp(12), service.dp(4), service.dp(12), service.dp(8))
                    }
                // Views are appended in call order, which fixes the on-screen order: the
                // appearance section, Logo, the warning text, melee, pistol, the counter switch,
                // then the overlay section.
                WardrobeOverlayService.showSettingsSection(box, ctx, service, "外观选择")
                // The click builds a new instance with code 13 and invokes it, which opens the
                // logo picker over this dialog.
                WardrobeOverlayService.showSettingsAction(
                    box = box,
                    service = service,
                    ctx = ctx,
                    title = "选择 Logo",
                    iconRes = R.drawable.ic_settings_logo,
                    onClick = { WardrobeOverlayServiceLambda(service, 13).invoke() },
                )
                // Only the night bits of uiMode are compared. In dark mode the warning gets light
                // red text on dark red; otherwise it gets dark red on pale pink.
                val isDarkTheme = (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                box.addView(
                    android.widget.TextView(ctx).apply {
                        text =
                            "如果进局内没有效果请丢地上在捡起来就行了\n\n局内切换新的传世武器后丢下来在捡起来就有效果了"
                        textSize = 13f
                        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                        setTextColor(if (isDarkTheme) Color.rgb(255, 180, 171) else Color.rgb(179, 38, 30))
                        gravity = Gravity.TOP or Gravity.START
                        setPadding(service.dp(12), service.dp(8), service.dp(12), service.dp(8))
                        setLineSpacing(service.dp(3).toFloat(), 1.1f)
                        // Single line, horizontal scrolling and ellipsizing are turned off and
                        // maxLines is unbounded, so the two-paragraph warning wraps in full and is
                        // never cut short.
                        isSingleLine = false
                        setHorizontallyScrolling(false)
                        maxLines = Int.MAX_VALUE
                        ellipsize = null
                        includeFontPadding = true
                        background =
                            service.rounded(
                                if (isDarkTheme) Color.rgb(59, 11, 11) else Color.rgb(255, 240, 238),
                                10,
                            )
                    },
                    LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = service.dp(6) },
                )
                WardrobeOverlayService.showSettingsAction(
                    box = box,
                    service = service,
                    ctx = ctx,
                    title = "传世近战武器",
                    iconRes = R.drawable.ic_legendary_melee,
                    onClick = { WardrobeOverlayServiceLambda(service, 14).invoke() },
                )
                WardrobeOverlayService.showSettingsAction(
                    box = box,
                    service = service,
                    ctx = ctx,
                    title = "传世手枪武器",
                    iconRes = R.drawable.ic_legendary_pistol,
                    onClick = { WardrobeOverlayServiceLambda(service, 15).invoke() },
                )
                box.addView(
                    com.google.android.material.switchmaterial.SwitchMaterial(ctx).apply {
                        text = "升级枪计数器"
                        textSize = 13f
                        setTextColor(service.ink)
                        // The initial checked state is set before the listener is attached, so
                        // opening the dialog does not call show or hide on the counter overlay.
                        isChecked = service.drawing.upgradeCounter
                        setPadding(service.dp(2), 0, service.dp(2), 0)
                        contentDescription = "升级枪击杀计数器开关"
                        // Each toggle goes straight to the service's show or hide call. This code
                        // does not write drawing.upgradeCounter itself.
                        setOnCheckedChangeListener { _, on ->
                            if (on) {
                                service.showUpgradeCounterOverlay()
                            } else {
                                service.hideUpgradeCounterOverlay()
                            }
                        }
                        minimumHeight = service.dp(48)
                    },
                    LinearLayout.LayoutParams(-1, -2),
                )
                WardrobeOverlayService.showSettingsSection(box, ctx, service, "悬浮窗")
                // Code 16 has no branch of its own, so it reaches the else teardown branch.
                WardrobeOverlayService.showSettingsAction(
                    box = box,
                    service = service,
                    ctx = ctx,
                    title = "销毁悬浮窗",
                    iconRes = android.R.drawable.ic_menu_close_clear_cancel,
                    onClick = { WardrobeOverlayServiceLambda(service, 16).invoke() },
                )
                // also stores the dialog in service.settingsDialog before showDialog runs, so the
                // service holds a reference to it while it is open.
                service.showDialog(service.compactListDialog(builder, "设置", box).also { service.settingsDialog = it })
                Unit
            }
            10 -> {
                // Passes true to the service's setCollapsed; the branch returns Unit.
                service.setCollapsed(true)
                Unit
            }
            11 -> {
                // Switching happens only when favorites is not already the category, so repeated
                // taps do not refresh the sidebar or filter again. The sidebar refresh runs before
                // filter.
                if (service.category != "收藏") {
                    service.category = "收藏"
                    service.refreshModelSidebarSelection()
                    service.filter()
                }
                Unit
            }
            12 -> {
                // Same guard and order as code 11: set the category, refresh the sidebar
                // selection, then filter.
                if (service.category != "收藏") {
                    service.category = "收藏"
                    service.refreshModelSidebarSelection()
                    service.filter()
                }
                Unit
            }
            13 -> {
                // While service.logos is empty, only a status message is shown and no dialog
                // opens.
                if (service.logos.isEmpty()) {
                    service.setStatus("Logo 目录正在加载")
                } else {
                    // The saved logo id, or 10015 when none is saved, decides which tile starts
                    // highlighted.
                    val current = service.prefs.getInt("game_logo", 10015)
                    val builder = service.materialDialogBuilder()
                    val ctx = builder.context
                    val box =
                        LinearLayout(ctx).apply {
                            orientation = LinearLayout.VERTICAL
                            setPadding(service.dp(12), service.dp(4), service.dp(12), service.dp(8))
                        }
                    // The dialog is declared as a nullable var before the tiles, so each click
                    // lambda captures the variable. It is assigned when the dialog is built below,
                    // before the dialog is shown. A click writes the chosen id and closes the
                    // dialog, so the highlight is not updated.
                    var dialog: AlertDialog? = null
                    service.logos.forEach { (logoId, logoName) ->
                        val tile =
                            service.choiceTile(
                                ctx = ctx,
                                title = logoName,
                                iconRes = R.drawable.ic_settings_logo,
                                imageUrl = null,
                                onClick = {
                                    service.prefs.edit().putInt("game_logo", logoId).apply()
                                    dialog?.dismiss()
                                },
                            )
                        // Exactly the tile whose logoId equals the saved id is marked selected. If
                        // no logo matches, none is marked.
                        service.selectTile(tile, logoId == current)
                        box.addView(tile.card, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = service.dp(6) })
                    }
                    dialog = service.compactListDialog(builder, "选择 Logo", box)
                    service.showDialog(dialog)
                }
                Unit
            }
            14 -> {
                val builder = service.materialDialogBuilder()
                val ctx = builder.context
                val box =
                    LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(service.dp(12), service.dp(4), service.dp(12), service.dp(8))
                    }
                box.addView(
                    android.widget.TextView(ctx).apply {
                        text = "当前仅支持地铁模式\n经典等模式暂不生效"
                        textSize = 13f
                        setTextColor(Color.rgb(95, 99, 104))
                        setPadding(service.dp(2), 0, service.dp(2), service.dp(6))
                    },
                    LinearLayout.LayoutParams(-1, -2),
                )
                // This one TextView is passed to every showLegendaryMeleeSubmit call, so the rows'
                // callbacks report progress in the same place.
                val loadingText =
                    android.widget.TextView(ctx).apply {
                        text = "正在读取当前选择…"
                        textSize = 12f
                        setTextColor(service.blue)
                        setPadding(service.dp(2), 0, service.dp(2), service.dp(6))
                        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                    }
                box.addView(loadingText, LinearLayout.LayoutParams(-1, -2))
                // Tiles are keyed by choice id in insertion order, and key 0 holds the
                // restore-defaults row. A later choice with the same key replaces the earlier one
                // in the map, but every card stays in the layout.
                val tiles = linkedMapOf<Int, WardrobeOverlayService.ChoiceTile>()
                val resetTile =
                    service.choiceTile(
                        ctx = ctx,
                        title = "恢复默认",
                        iconRes = R.drawable.ic_restore_defaults,
                        imageUrl = null,
                        onClick = {
                            WardrobeOverlayService.showLegendaryMeleeSubmit(service, tiles, loadingText, 0)
                        },
                    )
                // Row 0 is the "restore defaults" entry
                tiles[0] = resetTile
                box.addView(resetTile.card, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = service.dp(6) })
                service.legendaryMeleeCatalog.choices.forEach { choice ->
                    val item =
                        service.all.find { it.id == choice.id || it.id in choice.sourceItemIds }
                    val imageUrl = item?.icon
                    val tile =
                        service.choiceTile(
                            ctx = ctx,
                            title = choice.name,
                            iconRes = R.drawable.ic_legendary_melee,
                            imageUrl = imageUrl,
                            onClick = {
                                WardrobeOverlayService.showLegendaryMeleeSubmit(service, tiles, loadingText, choice.id)
                            },
                        )
                    tiles[choice.id] = tile
                    box.addView(tile.card, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = service.dp(6) })
                }
                // The rows are refreshed from the full tiles map after every card is added and
                // before the dialog is shown.
                WardrobeOverlayService.showLegendaryMeleeRefreshRows(service, tiles)
                val dialog = service.compactListDialog(builder, "传世近战武器", box)
                service.showDialog(dialog)
                // Called after showDialog with null instead of an id. This is the first call made
                // while loadingText still shows the loading message.
                WardrobeOverlayService.showLegendaryMeleeSubmit(service, tiles, loadingText, null)
                Unit
            }
            15 -> {
                val builder = service.materialDialogBuilder()
                val ctx = builder.context
                val box =
                    LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(service.dp(12), service.dp(4), service.dp(12), service.dp(8))
                    }
                box.addView(
                    android.widget.TextView(ctx).apply {
                        text = "当前仅支持地铁模式\n经典等模式暂不生效"
                        textSize = 13f
                        setTextColor(Color.rgb(95, 99, 104))
                        setPadding(service.dp(2), 0, service.dp(2), service.dp(6))
                    },
                    LinearLayout.LayoutParams(-1, -2),
                )
                // As in the melee picker, this TextView is shared with every
                // showLegendaryPistolsSubmit call.
                val loadingText =
                    android.widget.TextView(ctx).apply {
                        text = "正在读取当前选择…"
                        textSize = 12f
                        setTextColor(service.blue)
                        setPadding(service.dp(2), 0, service.dp(2), service.dp(6))
                        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                    }
                box.addView(loadingText, LinearLayout.LayoutParams(-1, -2))
                // Keyed the same way as the melee map: 0 is restore-defaults, and a later
                // duplicate id replaces the earlier map entry.
                val tiles = linkedMapOf<Int, WardrobeOverlayService.ChoiceTile>()
                val resetTile =
                    service.choiceTile(
                        ctx = ctx,
                        title = "恢复默认",
                        iconRes = R.drawable.ic_restore_defaults,
                        imageUrl = null,
                        onClick = {
                            WardrobeOverlayService.showLegendaryPistolsSubmit(service, tiles, loadingText, 0)
                        },
                    )
                // Row 0 is the "restore defaults" entry
                tiles[0] = resetTile
                box.addView(resetTile.card, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = service.dp(6) })
                // The catalog's own icon comes first. Only when it is blank does the code look in
                // service.all, and there it matches the id alone, not source ids. With no match,
                // imageUrl is an empty string.
                service.legendaryPistolCatalog.choices.forEach { choice ->
                    val imageUrl =
                        choice.icon.ifBlank {
                            service.all.find { it.id == choice.id }?.icon.orEmpty()
                        }
                    val tile =
                        service.choiceTile(
                            ctx = ctx,
                            title = choice.name,
                            iconRes = R.drawable.ic_legendary_pistol,
                            imageUrl = imageUrl,
                            onClick = {
                                WardrobeOverlayService.showLegendaryPistolsSubmit(service, tiles, loadingText, choice.id)
                            },
                        )
                    tiles[choice.id] = tile
                    box.addView(tile.card, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = service.dp(6) })
                }
                // As in the melee picker, rows are refreshed once all cards exist and before the
                // dialog appears.
                WardrobeOverlayService.showLegendaryPistolsRefreshRows(service, tiles)
                val dialog = service.compactListDialog(builder, "传世手枪武器", box)
                service.showDialog(dialog)
                // The same null first call as in the melee branch, made once the dialog is
                // visible.
                WardrobeOverlayService.showLegendaryPistolsSubmit(service, tiles, loadingText, null)
                Unit
            }
            else -> {
                // The user-destroyed flag is written first, then overlay resources are released.
                // stopForeground then removes the notification, and stopSelf ends the service.
                // Because apply updates the in-memory preferences at once, the flag can be read
                // even though the disk write finishes later.
                service.prefs.edit().putBoolean("overlay_user_destroyed", true).apply()
                service.releaseOverlayResources()
                service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
                service.stopSelf()
                Unit
            }
        }
    }
}
