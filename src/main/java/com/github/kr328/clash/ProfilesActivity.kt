package com.github.kr328.clash

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.core.model.FetchStatus
import com.github.kr328.clash.design.ProfilesDesign
import com.github.kr328.clash.service.data.Imported
import com.github.kr328.clash.service.data.ImportedDao
import com.github.kr328.clash.service.remote.IFetchObserver
import com.github.kr328.clash.service.remote.IFetchObserverDelegate
import com.github.kr328.clash.service.remote.fetchProfiles
import com.github.kr328.clash.service.store.ServiceStore
import com.github.kr328.clash.service.util.sendBroadcastSelf
import com.github.kr328.clash.store.AppStore
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

class ProfilesActivity : AppCompatActivity() {
    private val scope = MainScope()
    private lateinit var design: ProfilesDesign
    private val store by lazy { AppStore(application) }
    private val failures = mutableMapOf<UUID, String>()

    // Fetch progress arrives through this binder, on the fetching thread; the scope queues it on the main thread.
    private val observer = IFetchObserverDelegate(IFetchObserver { status ->
        val name = status.args.first()
        val text = when (status.action) {
            FetchStatus.Action.FetchConfiguration -> "正在更新 $name (${status.progress}/${status.max})"
            FetchStatus.Action.Failed -> "更新失败 $name：${status.args[1]}"
        }
        scope.launch { design.showStatus(text) }
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        design = ProfilesDesign(this)
        setContentView(design.root)
        showUpdatedAt()
        refresh()
        scope.launch {
            for (request in design.requests) when (request) {
                ProfilesDesign.Request.Create -> create()
                ProfilesDesign.Request.UpdateAll -> {
                    val profiles = ImportedDao().queryAll()
                    failures.keys.removeAll(profiles.map { it.uuid }.toSet())
                    failures += fetchProfiles(profiles, observer)
                    yield() // as in add(): let the queued progress show before the result
                    store.markUpdated()
                    design.stopUpdating()
                    showUpdatedAt()
                    refresh()
                }
                is ProfilesDesign.Request.Select -> {
                    ServiceStore(this@ProfilesActivity).activeProfile = request.uuid
                    sendBroadcastSelf(Intent(Intents.ACTION_PROFILE_CHANGED).putExtra("uuid", request.uuid.toString()))
                    refresh()
                }
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun create() {
        val name = EditText(this).apply { hint = "名称" }
        val url = EditText(this).apply { hint = "地址" }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(name)
            addView(url)
        }
        MaterialAlertDialogBuilder(this).setTitle("添加配置").setView(box)
            .setPositiveButton("添加") { _, _ ->
                scope.launch { add(name.text.toString().trim(), url.text.toString().trim()) }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // Kept only when its address could be fetched.
    private suspend fun add(name: String, url: String) {
        val profile = Imported(UUID.randomUUID(), name, url, null, System.currentTimeMillis())
        val failure = fetchProfiles(listOf(profile), observer)[profile.uuid]
        yield() // a fetch that ends at once returns without a dispatch: let the queued progress show first
        if (failure == null) ImportedDao().insert(profile)
        design.showStatus(if (failure == null) "已添加 $name" else "添加失败：$failure")
        refresh()
    }

    private fun refresh() =
        design.showProfiles(ImportedDao().queryAll(), ServiceStore(this).activeProfile, failures)

    private fun showUpdatedAt() = design.showStatus(
        if (store.updatedAt == 0L) "配置文件（尚未更新）"
        else "上次更新：" + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date(store.updatedAt))
    )
}
