package com.github.kr328.clash

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.servers.ServerRepository
import com.github.kr328.clash.service.StatusProvider
import com.github.kr328.clash.service.util.registerReceiverSelf
import com.github.kr328.clash.updates.RemoteUpdateChecker
import com.github.kr328.clash.updates.UpdatePrompt
import com.github.kr328.clash.util.ClashKt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {
    private val scope = MainScope()
    private val servers by lazy { ServerRepository(this) }
    private var running = false
    private lateinit var latency: TextView
    private lateinit var toggle: Button

    // Consent given: ask again, which now starts the service.
    private val consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) start()
    }

    private val loaded = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            setRunning(true)
            measure()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 48, 48, 48) }
        fun text(value: String) = TextView(this).apply { text = value; box.addView(this) }
        fun button(value: String, onClick: () -> Unit) =
            Button(this).apply { text = value; setOnClickListener { onClick() }; box.addView(this) }
        text(ServerRepository.DEFAULT.displayText)
        latency = text("延迟测试中…")
        val announcement = text("公告加载中…")
        toggle = button("启动") { if (running) stop() else start() }
        // The engine run records its loaded profile until TunService ends
        setRunning(StatusProvider.currentProfile != null)
        button("配置文件") { startActivity(Intent(this, ProfilesActivity::class.java)) }
        setContentView(box)

        val filter = IntentFilter(Intents.ACTION_PROFILE_LOADED)
        registerReceiverSelf(loaded, filter)

        measure()
        scope.launch { announcement.text = withContext(Dispatchers.IO) { servers.list() }.announcement.content }
        scope.launch {
            val config = RemoteUpdateChecker.fetch() ?: return@launch
            val installed = packageManager.getPackageInfo(packageName, 0).versionName ?: "0"
            if (config.isNewerThan(installed)) UpdatePrompt.INSTANCE.show(this@MainActivity, config, installed)
        }
    }

    override fun onDestroy() {
        unregisterReceiver(loaded)
        scope.cancel()
        super.onDestroy()
    }

    private fun measure() {
        scope.launch {
            val ms = servers.latency(ServerRepository.DEFAULT)
            latency.text = if (ms != null) "延迟 $ms ms" else "延迟测试失败"
        }
    }

    private fun start() {
        // Shown as running only once the engine has loaded (ACTION_PROFILE_LOADED)
        val prepare = ClashKt.startClashService(this, true)
        if (prepare != null) consent.launch(prepare)
    }

    private fun stop() {
        ClashKt.stopClashService(this)
        setRunning(false)
    }

    private fun setRunning(on: Boolean) {
        running = on
        toggle.text = if (on) "停止" else "启动"
    }
}
