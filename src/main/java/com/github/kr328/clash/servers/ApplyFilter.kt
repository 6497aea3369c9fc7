/*
 * Filters the wardrobe item list for the current page, section and search terms, sorts it and
 * publishes the result to the adapter, grid and footer. The predicate and sort run on
 * Dispatchers.Default; the assignments afterwards run back in the caller's context. A non-empty
 * search skips the page and section filters. Results put weapon categories first, then order by
 * typeRank, then by displayId (or id) descending.
 */
package com.github.kr328.clash.servers

import com.github.kr328.clash.servers.WardrobeOverlayService.Item
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun WardrobeOverlayService.applyFilter(search: String, section: String, page: String,
                                  source:  List<Item>, stars: Set<String>, terms:  List<String>,
                                  selectedWeaponId: Int, selectedVehicleModelId: Int?,
                                  modelNames: Map<Int, String>, vehicleMembership: Map<Int, Int>) {
    // Debounce typing before running a global search.
    if (search.isNotEmpty()) delay(100)
    // Filtering and sorting both happen off the caller's thread, so only the finished list reaches
    // shown.
    val filtered = withContext(Dispatchers.Default) {
        source.filter { item ->
            val category = item.category
            // metro_ categories are dropped in every mode, including search.
            if (category.startsWith("metro_")) return@filter false
            // Stars hold ids as strings, so the id is converted before lookup; this check also
            // applies during search.
            if (page == "收藏" && !stars.contains(item.id.toString())) return@filter false
            if (search.isNotEmpty()) {
                // Weapon ids become names, so searching a weapon name finds its skins.
                val aliases = item.weapons.joinToString(" ", transform = modelNames::nameFor)
                val groupName = when {
                    category == "head" -> "头饰"
                    category == "suit" -> "套装"
                    category == "coat" -> "衣服 上衣"
                    category == "pants" -> "裤子 下衣"
                    category == "mask" -> "面罩 口罩"
                    category == "shoes" -> "鞋子"
                    category == "hair" -> "头发 发型"
                    category == "face" -> "脸部"
                    category == "glasses" -> "眼镜"
                    category == "parachute" -> "降落伞"
                    category.startsWith("backpack_") -> "背包"
                    category.startsWith("helmet_") -> "头盔"
                    category.startsWith("weapon_") -> "枪械 武器 枪皮"
                    category.startsWith("vehicle_") -> "载具 汽车 车皮"
                    category == "metro_legendary" -> "地铁 传世武器 目录"
                    category == "metro_melee" -> "地铁 近战武器 待适配"
                    category == "metro_weapon" -> "地铁 枪械 待适配"
                    else -> "其他"
                }
                // The group words and id are searchable too: an item with id 1234 in category coat
                // matches the terms ["上衣", "1234"].
                val searchable = "${item.name} $groupName $aliases ${item.id}"
                // Every term must appear, ignoring case; an empty terms list matches every item.
                return@filter terms.all { searchable.contains(it, ignoreCase = true) }
            }
            when {
                // First stage: in the 收藏 section the page only narrows by category family.
                section == "收藏" && page == "枪械" -> category.startsWith("weapon_")
                section == "收藏" && page == "载具" -> category.startsWith("vehicle_")
                section == "收藏" && page == "人物" ->
                        !category.startsWith("weapon_") && !category.startsWith("vehicle_")
                // If selectedVehicleModelId is null, the items that pass are those with no entry
                // in vehicleMembership.
                page == "载具" -> category.startsWith("vehicle_") && vehicleMembership[item.id] == selectedVehicleModelId
                // The weapon page matches by the item's weapons list, not by category.
                page == "枪械" -> item.weapons.contains(selectedWeaponId)
                page == "收藏" -> true
                else -> !category.startsWith("weapon_") && !category.startsWith("vehicle_")
            }.let { pageMatched -> when {
                // Second stage: the section narrows whatever the page kept.
                !pageMatched -> false
                section == "收藏" -> stars.contains(item.id.toString())
                // backpack_charm is excluded here because it has its own section.
                section == "背包" -> item.category.startsWith("backpack_") && item.category != "backpack_charm"
                section == "背包挂件" -> item.category == "backpack_charm"
                section == "衣服" -> item.category == "coat"
                section == "裤子" -> item.category == "pants"
                section == "鞋子" -> item.category == "shoes"
                section == "套装" -> item.category == "suit"
                section == "头发" -> item.category == "hair"
                section == "脸部" -> item.category == "face"
                section == "面罩" -> item.category == "mask"
                section == "眼镜" -> item.category == "glasses"
                section == "头盔" -> item.category.startsWith("helmet_")
                section == "头饰" -> item.category == "head"
                section == "其他" -> item.category in setOf("other_cosmetics", "flight_cosmetics", "theme")
                section == "降落伞" -> item.category == "parachute"
                else -> true
            } }
        }.sortedWith(compareBy<Item> { !it.category.startsWith("weapon_") }
            .thenBy { typeRank(it.category) }
            .thenByDescending { it.displayId ?: it.id })
    }
    // The whole list is replaced, so the adapter is fully notified and the grid returns to the
    // top.
    shown = filtered; adapter.notifyDataSetChanged(); grid?.scrollToPosition(0)
    // Precedence: search count, then the 收藏 section, then the selected weapon or vehicle name (or
    // a generic label if none matches), else status.
    footer?.text = if (search.isNotEmpty()) "全局搜索 · ${filtered.size} 件结果" else if (section == "收藏") "${page}收藏 · ${filtered.size} 件外观" else if (page == "枪械") "${weapons.firstOrNull { it.id == selectedWeaponId }?.name ?: "枪械"} · ${filtered.size} 件外观" else if (page == "载具") "${vehicleModels.firstOrNull { it.id == selectedVehicleModelId }?.name ?: "载具"} · ${filtered.size} 件外观" else status
}
