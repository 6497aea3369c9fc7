/*
 * Validates a bundled legendary-pistol choice catalog and the JSON exchanged with a runtime about
 * which choice is selected. The constructor checks the catalog shape and fixes the three allowed
 * choice ids. request builds a select command, receipt parses and cross-checks the reply, and
 * message turns that reply into a status string. recoveredSelection pairs a stored select command
 * with a reply to decide whether the earlier selection took effect. Both receipt and
 * recoveredSelection turn any require failure into null or false, while the constructor and
 * request let it throw.
 */
package com.github.kr328.clash.common.util

import org.json.JSONObject
import java.util.regex.Pattern

class LocalLegendaryPistolCatalog(json: JSONObject) {
  data class Choice(val id: Int, val name: String, val icon: String)
  data class Receipt(
    val choice: Int,
    val battleMappingKnown: Boolean,
    val modelReturned: Boolean,
    val displayAnimationKnown: Boolean,
    val displayConfirmed: Boolean,
    val runtimeState: String
  )

  internal val choices: ArrayList<Choice>
  private val choiceIds: Set<Int>

  init {
    /**
     * The schema must be the exact integer 1, so a value stored as 1.0 fails.
     */
    require(exactInt(json, "schema") == 1 && json.opt("kind") == "legendary-pistol-choice")
    require(json.opt("sourceBuild") is String && json.getString("sourceBuild").isNotBlank())
    val rows = json.getJSONArray("choices")
    require(rows.length() == 3)
    choices = ArrayList(rows.length())
    repeat(rows.length()) { index ->
      val item = rows.getJSONObject(index)
      val id = exactInt(item, "choice")
      val name = item.get("name")
      val icon = item.get("icon")
      require(
        name is String &&
          name.isNotBlank() &&
          name.length <= 80 &&
          icon is String &&
          (
            icon.isEmpty() ||
              (icon.startsWith("wardrobe-icons/") && !icon.contains("..") && '\\' !in icon)
            )
      )
      choices += Choice(id, name, icon)
    }
    choiceIds = choices.mapTo(linkedSetOf()) { it.id }
    /**
     * With exactly three rows, a duplicated id shrinks the set and fails this check.
     */
    require(choiceIds == setOf(9808069, 9808070, 9808071))
  }

  fun message(receiptJson: JSONObject, requested: Int?) =
    when (val receipt = receipt(receiptJson, requested)) {
      // Null means the reply failed validation or named a different choice than requested.
      null -> "选择尚未确认，请关闭后重新打开"
      else ->
        when {
          // Branches are tried in order, so a reply with both modelReturned and displayConfirmed
          // true reports the confirmed display.
          receipt.choice == 0 -> "已恢复默认"
          receipt.displayConfirmed -> "局内显示已确认"
          receipt.modelReturned -> "外观更新已发送，局内显示待确认"
          receipt.runtimeState in setOf("unsupported-selection", "unsupported-scene") -> "已保存，当前场景暂不支持"
          !receipt.battleMappingKnown -> "选择已保存，局内替换尚未就绪"
          else -> "已保存：${choices.first { it.id == receipt.choice }.name}"
        }
    }

  fun receipt(json: JSONObject, requested: Int?): Receipt? = runCatching {
    require(
      json.opt("ok") == true &&
        json.opt("desiredSaved") == true &&
        json.opt("kind") == "legendary-pistol-choice" &&
        json.opt("global") == true
    )
    val choice = exactInt(json, "choice")
    require(choice == 0 || choice in choiceIds)
    // A null requested skips the match check.
    require(requested == null || requested == choice)
    require(json.opt("state") == if (choice == 0) "selection-cleared" else "selection-saved")
    val known = exactBoolean(json, "battleMappingKnown")
    val returned = exactBoolean(json, "modelReturned")
    val displayKnown = exactBoolean(json, "displayAnimationKnown")
    val displayed = exactBoolean(json, "displayConfirmed")
    val state = json.get("runtimeState") as? String
    require(
      state != null &&
        Pattern.compile("[a-z0-9-]{1,64}").matcher(state).matches()
    )
    // A returned model needs a known battle mapping and a non-zero choice.
    require(!returned || (known && choice != 0))
    // A confirmed display needs every earlier flag to be true.
    require(!displayed || (known && returned && displayKnown))
    // A cleared choice (0) must have all four flags false.
    require(choice != 0 || (!known && !returned && !displayKnown && !displayed))
    // Only these states add flag rules, and any other state that matches the pattern passes.
    when (state) {
      "model-returned" -> require(returned)
      "unsupported-selection", "unsupported-scene" -> require(!returned && !displayed)
    }
    Receipt(choice, known, returned, displayKnown, displayed, state)
  }.getOrNull()

  fun recoveredSelection(selectJson: JSONObject, receiptJson: JSONObject): Boolean =
    runCatching {
      require(selectJson.opt("op") == "legendary-pistol-select")
      val requestId = selectJson.get("requestId")
      require(requestId is String && requestId.isNotBlank() && requestId.length <= 128)
      // The select command's choice becomes requested, so a reply for another choice yields false.
      receipt(receiptJson, exactInt(selectJson, "choice")) != null
    }.getOrDefault(false)

  fun request(choice: Int, requestId: String) = JSONObject()
    .put("op", "legendary-pistol-select")
    .put("choice", choice.apply { require(this == 0 || this in choiceIds) })
    .put("requestId", requestId.apply { require(isNotBlank() && length <= 128) })

  private companion object {
    fun exactBoolean(json: JSONObject, key: String): Boolean {
      val value = json.get(key)
      require(value is Boolean)
      return value
    }

    // Accepts only integral JSON numbers that fit in an Int.
    fun exactInt(json: JSONObject, key: String): Int {
      val value = json.get(key)
      // Doubles such as 1.0 are rejected here, and a Long such as 3000000000 fails the range check
      // below.
      require(value is Int || value is Long)
      val number = (value as Number).toLong()
      require(number in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong())
      return number.toInt()
    }
  }
}
