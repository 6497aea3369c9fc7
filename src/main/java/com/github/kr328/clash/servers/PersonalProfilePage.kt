package com.github.kr328.clash.servers

import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import com.github.kr328.clash.common.util.PersonalProfileOptions
import com.github.kr328.clash.common.util.PersonalProfileRanks
import org.json.JSONObject

// Every PersonalProfileOptions field as a control; save hands the edited JSON to DrawingCallback case 5
class PersonalProfilePage(private val service: WardrobeOverlayService) {
    val root = LinearLayout(service).apply { orientation = LinearLayout.VERTICAL }
    private val texts = linkedMapOf<String, EditText>()
    private val segments = linkedMapOf<String, Pair<Spinner, List<Pair<Int, String>>>>()
    private val switches = linkedMapOf<String, CheckBox>()
    private val controls = ArrayList<View>()
    private val save = service.button("保存资料") { DrawingCallback(service, 5)(edited()) }

    init {
        val profile = service.prefs.getString("personal_profile", null)?.let(::JSONObject) ?: PersonalProfileOptions.defaults()
        (listOf("name" to "名字", "corpsName" to "军团名字", "collectorTitle" to "收藏家称号", "adventureTitle" to "奇遇称号") +
            PersonalProfileOptions.numbers.map { it.key to it.title }).forEach { (key, title) ->
            texts[key] = EditText(service).apply {
                setText(profile.opt(key)?.toString().orEmpty())
                isSingleLine = true
                if (profile.opt(key) is Number) inputType = InputType.TYPE_CLASS_NUMBER
            }
            add(title, texts.getValue(key))
        }
        listOf(Triple("rankSegment", "段位", PersonalProfileRanks.classic), Triple("historySegment", "历史最高段位", PersonalProfileRanks.classic),
            Triple("arenaSegment", "全民赛场段位", PersonalProfileRanks.arena)).forEach { (key, title, ranks) ->
            val spinner = Spinner(service, Spinner.MODE_DROPDOWN).apply {
                adapter = ArrayAdapter(service, android.R.layout.simple_spinner_dropdown_item, ranks.map { it.second })
                setSelection(ranks.indexOfFirst { it.first == profile.optInt(key) }.coerceAtLeast(0))
            }
            segments[key] = spinner to ranks
            add(title, spinner)
        }
        listOf("enabled" to "启用资料", "unlockDecorations" to "解锁装饰").forEach { (key, title) ->
            switches[key] = CheckBox(service).apply { text = title; setTextColor(service.ink); isChecked = profile.optBoolean(key, true) }
            add(null, switches.getValue(key))
        }
        add(null, save)
    }

    private fun add(title: String?, view: View) {
        controls += view
        root.addView(LinearLayout(service).apply {
            title?.let { addView(service.label(it, 13f), LinearLayout.LayoutParams(0, -2, 1f)) }
            addView(view, LinearLayout.LayoutParams(0, -2, if (title == null) 1f else 1.4f))
        })
    }

    private fun edited() = JSONObject().put("schema", 1).apply {
        texts.forEach { (key, view) -> put(key, view.text.toString()) }
        segments.forEach { (key, picker) -> put(key, picker.second[picker.first.selectedItemPosition].first) }
        switches.forEach { (key, view) -> put(key, view.isChecked) }
    }

    fun setSaving(on: Boolean) {
        controls.forEach { it.isEnabled = !on }
        save.text = if (on) "正在保存…" else "保存资料"
    }
}

fun WardrobeOverlayService.showProfilePage(content: LinearLayout) {
    profilePage = PersonalProfilePage(this).also { content.addView(it.root) }
}

// Only a profile that validated() accepts is kept and handed to the engine
suspend fun savePersonalProfile(service: WardrobeOverlayService, data: JSONObject) {
    try {
        val profile = try {
            PersonalProfileOptions.validated(data)
        } catch (e: Exception) {
            service.setStatus(e.message ?: "资料无效")
            return
        }
        service.prefs.edit().putString("personal_profile", profile.toString()).apply()
        val answer = runCatching { service.client.request(JSONObject().put("op", "personal-profile").put("profile", profile)) }
            .getOrElse { JSONObject().put("error", it.message ?: "发送失败") }
        service.setStatus(
            when {
                !answer.optBoolean("ok") -> "资料已保存在本机，引擎未接收：${answer.optString("error")}"
                answer.optBoolean("applied") -> "资料已保存并生效"
                else -> "资料已保存，进入游戏后生效"
            },
        )
    } finally {
        service.profilePage?.setSaving(false)
    }
}
