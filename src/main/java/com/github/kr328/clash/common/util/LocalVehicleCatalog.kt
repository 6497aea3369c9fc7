package com.github.kr328.clash.common.util

import org.json.JSONObject

/**
 * Bundled item→vehicle-model map. `items` are the item ids bound to each model; `icon` is a
 * bundled asset name under `wardrobe-icons/` (may be “”).
 */
class LocalVehicleCatalog(json: JSONObject) {
  data class Model(val id: Int, val name: String, val icon: String, val symbol: String, val items: Set<Int>)
  internal val models: ArrayList<Model>
  private val byItem: LinkedHashMap<Int, Int>

  init {
    require(json.getInt("schema") == 1 && json.getString("source") == "Item.ItemSubType")
    val entries = json.getJSONArray("models")
    val ids = LinkedHashSet<Int>(); val map = LinkedHashMap<Int, Int>()
    models = ArrayList<Model>(entries.length()).also { list ->
      repeat(entries.length()) { i ->
        val entry = entries.getJSONObject(i)
        // Model ids must be positive and unique across the file.
        val id = entry.getInt("id"); require(id > 0 && ids.add(id))
        // The name is trimmed first, so a whitespace-only name fails the check below.
        val name = entry.getString("name").trim(); val icon = entry.getString("icon"); val symbol = entry.getString("symbol")
        require(name.isNotEmpty() && (icon.isEmpty() || (icon.startsWith("wardrobe-icons/") && ".." !in icon)))
        require(symbol in SYMBOLS)
        val arr = entry.getJSONArray("items"); val its = (0 until arr.length()).map { arr.getInt(it) }
        // Each model needs at least one positive item id with no repeats within it.
        require(its.isNotEmpty() && its.all { it > 0 } && its.toSet().size == its.size)
        for (x in its) require(map.put(x, id) == null)   // an item binds to exactly ONE model
        list += Model(id, name, icon, symbol, its.toSet())
      }
    }
    byItem = map
  }

  /** A `vehicle_skin` key maps its item value to the model id (-1 when the item is unknown);
   *  any other `vehicle_*` key gives -2; all other keys give null. */
  fun modelFor(value: Int, secondaryKey: String): Int? = when {
    // Item ids were checked unique across models, so this lookup has one answer.
    secondaryKey == "vehicle_skin" -> byItem[value] ?: -1
    secondaryKey.startsWith("vehicle_") -> -2
    else -> null                                               // not a vehicle field
  }

  private companion object { val SYMBOLS = setOf("car","suv","truck","bus","buggy","motorcycle","bicycle","boat","plane","helicopter","tank","board","horse","deer","train","forklift","excavator","drone","unknown","parts") }
}
