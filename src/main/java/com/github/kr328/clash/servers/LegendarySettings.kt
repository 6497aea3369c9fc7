package com.github.kr328.clash.servers

import android.widget.TextView
import com.github.kr328.clash.common.util.LegendaryMeleeReadiness
import com.github.kr328.clash.common.util.LegendaryPistolReadiness
import com.github.kr328.clash.common.util.LocalLegendaryMeleeCatalog
import com.github.kr328.clash.common.util.LegendaryMeleeGlobalSelectionState.Ticket as MeleeTicket
import com.github.kr328.clash.common.util.LegendaryPistolSelectionState.Ticket as PistolTicket
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

// A lost answer to a selection is recovered by reading the status back, if the recovery check accepts it
private suspend fun WardrobeOverlayService.exchange(request: JSONObject, status: String, recovered: (JSONObject) -> Boolean) =
    runCatching { client.request(request) }.getOrElse {
        if (!request.has("choice")) null
        else runCatching { client.request(JSONObject().put("op", status)) }.getOrNull()?.takeIf(recovered)
    }

// Readiness details reach here only through the sanitizers
private fun TextView.showAnswer(text: String, readiness: JSONObject?) {
    val state = readiness?.optString("runtimeState").orEmpty()
    this.text = if (state.isEmpty()) text else "$text\n运行状态：$state"
}

private fun failure(answer: JSONObject?) =
    answer?.optString("error")?.takeIf { answer.opt("ok") == false && it.isNotBlank() } ?: "选择尚未确认，请关闭后重新打开"

fun WardrobeOverlayService.Companion.showLegendaryMeleeSubmit(
    service: WardrobeOverlayService, tiles: Map<Int, WardrobeOverlayService.ChoiceTile>, loadingText: TextView, choice: Int?,
) {
    val state = service.legendaryMeleeState
    val catalog = service.legendaryMeleeCatalog
    val ticket = MeleeTicket(++state.generation)
    val request = if (choice == null) JSONObject().put("op", "legendary-melee-status")
    else catalog.globalRequest(choice, UUID.randomUUID().toString())
    loadingText.text = if (choice == null) "正在读取当前选择…" else "正在保存选择…"
    tiles.values.forEach { it.setEnabled(false) }
    service.scope.launch {
        val answer = service.exchange(request, "legendary-melee-status") { catalog.recoveredGlobalSelection(request, it) }
        // A newer request owns the dialog now
        if (!state.isCurrent(ticket)) return@launch
        tiles.values.forEach { it.setEnabled(true) }
        val receipt = answer?.let { catalog.globalReceipt(it, choice) }
        val readiness = answer?.optJSONObject("readiness")?.let(LegendaryMeleeReadiness::sanitize)
        when {
            receipt != null -> {
                state.choice = receipt.choice
                val name = catalog.choices.firstOrNull { it.id == receipt.choice }?.name
                loadingText.showAnswer(
                    when {
                        receipt.choice == 0 -> if (choice == null) "当前为默认" else "已恢复默认"
                        receipt.displayConfirmed -> "局内显示已确认：$name"
                        receipt.modelReturned -> "外观更新已发送，局内显示待确认：$name"
                        receipt.runtimeState == "unsupported-selection" -> "已保存，当前场景暂不支持：$name"
                        receipt.runtimeState == "reenter-required" -> "已保存，请重新进入对局：$name"
                        !receipt.battleMappingKnown -> "选择已保存，局内替换尚未就绪：$name"
                        else -> "已保存：$name"
                    },
                    readiness,
                )
            }
            // The engine holds no global choice yet, so the game shows its default
            answer != null && LocalLegendaryMeleeCatalog.requiresGlobalSelection(answer) -> {
                state.choice = 0
                loadingText.showAnswer("尚未保存选择，当前为默认", readiness)
            }
            else -> loadingText.text = failure(answer)
        }
        showLegendaryMeleeRefreshRows(service, tiles)
    }
}

fun WardrobeOverlayService.Companion.showLegendaryMeleeRefreshRows(service: WardrobeOverlayService, tiles: Map<Int, WardrobeOverlayService.ChoiceTile>) {
    tiles.forEach { (id, tile) -> service.selectTile(tile, id == service.legendaryMeleeState.choice) }
}

fun WardrobeOverlayService.Companion.showLegendaryPistolsSubmit(
    service: WardrobeOverlayService, tiles: Map<Int, WardrobeOverlayService.ChoiceTile>, loadingText: TextView, choice: Int?,
) {
    val state = service.legendaryPistolState
    val catalog = service.legendaryPistolCatalog
    val ticket = PistolTicket(++state.generation)
    val request = if (choice == null) JSONObject().put("op", "legendary-pistol-status")
    else catalog.request(choice, UUID.randomUUID().toString())
    loadingText.text = if (choice == null) "正在读取当前选择…" else "正在保存选择…"
    tiles.values.forEach { it.setEnabled(false) }
    service.scope.launch {
        val answer = service.exchange(request, "legendary-pistol-status") { catalog.recoveredSelection(request, it) }
        if (!state.isCurrent(ticket)) return@launch
        tiles.values.forEach { it.setEnabled(true) }
        val receipt = answer?.let { catalog.receipt(it, choice) }
        if (receipt != null) state.choice = receipt.choice
        loadingText.showAnswer(
            if (answer?.opt("ok") == false) failure(answer) else catalog.message(answer ?: JSONObject(), choice),
            answer?.optJSONObject("readiness")?.takeIf { receipt != null }?.let(LegendaryPistolReadiness::sanitize),
        )
        showLegendaryPistolsRefreshRows(service, tiles)
    }
}

fun WardrobeOverlayService.Companion.showLegendaryPistolsRefreshRows(service: WardrobeOverlayService, tiles: Map<Int, WardrobeOverlayService.ChoiceTile>) {
    tiles.forEach { (id, tile) -> service.selectTile(tile, id == service.legendaryPistolState.choice) }
}
