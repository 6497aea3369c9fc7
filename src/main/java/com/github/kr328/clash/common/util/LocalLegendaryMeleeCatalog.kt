/*
 * Parses a catalog JSON into carriers and choices under fixed counts, then uses their id sets to
 * build global selection requests and to validate the receipts that answer them. The constructor
 * throws on any violation. globalReceipt and recoveredGlobalSelection catch failures and return
 * null or false instead. Values read through exactInt and exactBoolean must already have the right
 * JSON type, so strings or doubles that only look right are rejected.
 */
package com.github.kr328.clash.common.util

import org.json.JSONArray
import org.json.JSONObject

/** Validates the legendary melee choice catalog and its global selection requests and receipts. */
internal class LocalLegendaryMeleeCatalog(root: JSONObject) {
    data class Carrier(val id: Int, val name: String, val icon: String)
    data class Choice(val id: Int, val name: String, val sourceItemIds: Set<Int>)

    data class GlobalReceipt(
        val choice: Int,
        val battleMappingKnown: Boolean,
        val modelReturned: Boolean,
        val displayAnimationKnown: Boolean,
        val displayConfirmed: Boolean,
        val runtimeState: String?,
    )

    val carriers: List<Carrier>
    val carrierIds: Set<Int>
    val choices: List<Choice>
    val choiceIds: Set<Int>

    companion object {
        /**
         * Any missing key, wrong type or parse exception gives false through runCatching. The
         * string "true" does not equal the boolean true.
         */
        fun requiresGlobalSelection(error: JSONObject): Boolean = runCatching {
            error.opt("global") == true &&
                error.opt("globalSelectionRequired") == true &&
                error.opt("kind") == "legendary-melee-choice" &&
                error.opt("desiredSaved") == false &&
                error.opt("code") == "legendary-global-selection-required" &&
                error.exactInt("choice") == 0 &&
                error.getJSONObject("selections").length() == 0
        }.getOrDefault(false)
    }

    init {
        require(root.getInt("schema") == 1)
        require(root.getString("kind") == "legendary-melee-choice")
        require(root.getString("sourceBuild").isNotBlank())

        carriers = root.getJSONArray("carriers").objects().map { carrier ->
            val id = carrier.exactInt("carrier")
            val name = carrier.getString("name")
            require(name.isNotBlank())
            val icon = carrier.getString("icon")
            // An icon is either empty or a relative path under wardrobe-icons/ that contains no
            // "..".
            require(icon.isEmpty() || (icon.startsWith("wardrobe-icons/") && ".." !in icon))
            Carrier(id, name, icon)
        }
        carrierIds = carriers.map { it.id }.toSet()
        // Duplicate carrier ids shrink the set, so this check also rejects repeats.
        require(carriers.size == 4 && carrierIds == setOf(108001, 108002, 108003, 108004))

        // The set is shared by every choice, so an item id may appear only once across the whole
        // catalog.
        val itemIds = mutableSetOf<Int>()
        choices = root.getJSONArray("choices").objects().map { choice ->
            val sourceArray = choice.getJSONArray("sourceVariants")
            val sources = sourceArray.objects().map { source ->
                require(source.getString("mode") in setOf("escape", "lostTomb"))
                val itemId = source.exactInt("itemId")
                require(itemId > 0 && itemIds.add(itemId))
                itemId
            }.toSet()
            val id = choice.exactInt("choice")
            // A choice id must equal one of its own variant item ids.
            require(id > 0 && id in sources)
            // The variant array is read a second time to allow at most one escape variant per
            // choice.
            val escapes = sourceArray.objects().filter { it.getString("mode") == "escape" }
                .map { it.exactInt("itemId") }
            require(escapes.size <= 1)
            val name = choice.getString("name")
            require(name.isNotBlank())
            Choice(id, name, sources)
        }
        choiceIds = choices.map { it.id }.toSet()
        require(choices.size == 15 && choiceIds.size == 15)
        // Fifteen choices with 21 unique item ids means six variants beyond one per choice.
        require(itemIds.size == 21)
    }

    fun globalRequest(choice: Int, requestId: String): JSONObject {
        // Choice 0 asks to clear the selection.
        require(choice == 0 || choice in choiceIds)
        require(requestId.isNotBlank() && requestId.length <= 128)
        return JSONObject()
            .put("op", "legendary-melee-select")
            .put("choice", choice)
            .put("requestId", requestId)
    }

    /**
     * The receipt must echo the requested choice when one is given, and any failed check yields
     * null.
     */
    fun globalReceipt(receipt: JSONObject, requestedChoice: Int?): GlobalReceipt? = runCatching {
        require(receipt.opt("ok") == true)
        require(receipt.opt("desiredSaved") == true)
        require(receipt.opt("kind") == "legendary-melee-choice")
        require(receipt.opt("global") == true)
        if (receipt.has("globalSelectionRequired")) {
            // globalSelectionRequired is optional, but if present it must be exactly false.
            require(!receipt.exactBoolean("globalSelectionRequired"))
        }
        val choice = receipt.exactInt("choice")
        require(choice == 0 || choice in choiceIds)
        requestedChoice?.let { require(it == choice) }
        val selections = receipt.getJSONObject("selections")
        // Clearing needs an empty selections object. Otherwise every carrier, keyed by its decimal
        // id such as "108001", must map to the chosen id, and the length check rejects extra keys.
        if (choice == 0) {
            require(selections.length() == 0)
        } else {
            require(selections.length() == carrierIds.size)
            carrierIds.forEach { carrier ->
                require(selections.exactInt(carrier.toString()) == choice)
            }
        }
        require(receipt.opt("state") == if (choice == 0) "selection-cleared" else "selection-saved")

        val battleMappingKnown = receipt.exactBoolean("battleMappingKnown")
        val modelReturned = receipt.exactBoolean("modelReturned")
        val displayAnimationKnown = receipt.exactBoolean("displayAnimationKnown")
        val displayConfirmed = receipt.exactBoolean("displayConfirmed")
        // A present runtimeState must be a string. A JSON null also fails the cast.
        val runtimeState = if (receipt.has("runtimeState")) {
            receipt.get("runtimeState") as? String
                ?: throw IllegalArgumentException("Failed requirement.")
        } else {
            null
        }
        require(runtimeState == null || runtimeState.isNotBlank() && runtimeState.length <= 64)
        // The flags form a chain: modelReturned needs battleMappingKnown, and displayConfirmed
        // needs all three others.
        require(!modelReturned || battleMappingKnown)
        require(!displayConfirmed || (battleMappingKnown && modelReturned && displayAnimationKnown))
        if (choice == 0) require(!modelReturned && !displayConfirmed)
        // Runtime states not listed here pass with only the generic checks above.
        when (runtimeState) {
            "model-returned" -> require(modelReturned && choice != 0)
            "await-matching-birth" -> {
                require((choice == 0 || battleMappingKnown) && !modelReturned && !displayConfirmed)
            }
            "unsupported-selection" -> require(!battleMappingKnown && !modelReturned && !displayConfirmed)
            "reenter-required" -> require(!displayConfirmed)
        }
        GlobalReceipt(
            choice = choice,
            battleMappingKnown = battleMappingKnown,
            modelReturned = modelReturned,
            displayAnimationKnown = displayAnimationKnown,
            displayConfirmed = displayConfirmed,
            runtimeState = runtimeState,
        )
    }.getOrNull()

    /**
     * The request's choice becomes the required echo in globalReceipt. An optional carrier must be
     * one of the known ids.
     */
    fun recoveredGlobalSelection(request: JSONObject, receipt: JSONObject): Boolean = runCatching {
        require(request.opt("op") == "legendary-melee-select")
        val choice = request.exactInt("choice")
        if (request.has("carrier")) {
            require(request.exactInt("carrier") in carrierIds)
        }
        globalReceipt(receipt, choice) != null
    }.getOrDefault(false)
}

/** Reads a value that must already be a JSON integer, without coercion. */
private fun JSONObject.exactInt(key: String): Int {
    // get throws for a missing key. A value like 1.0, "1" or a long is rejected instead of being
    // coerced.
    val value = get(key)
    require(value is Int)
    return value
}

/** Reads a value that must already be a JSON boolean, without coercion. */
private fun JSONObject.exactBoolean(key: String): Boolean {
    val value = get(key)
    require(value is Boolean)
    return value
}

/**
 * Every element must be a JSON object, or getJSONObject throws.
 */
private inline fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }
