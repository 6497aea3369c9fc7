package com.github.kr328.clash.service.util

import android.app.Service
import com.github.kr328.clash.common.util.ManagedRuleBundle
import com.github.kr328.clash.core.fwq.NativePackets
import org.json.JSONObject
import java.io.File

// Lays out the engine profile (rules, panel catalogs, device scope) and runs the engine on it.
class LocalPacketEngine(private val service: Service) {
    private val sync = RemoteRuleSync(service)
    val profileDirectory: File = sync.directory
    var handle = 0L
        private set

    fun start() {
        sync.locked {
            val bundle = sync.readCached() ?: ActiveRuleBundleLoader(sync)() ?: sync.defaultBundle()
            val rules = bundle.rules.joinToString("") { "  - ${JSONObject.quote(it)}\n" }
            ManagedRuleBundle.atomic(profileDirectory.resolve("config.yaml"), "rules:\n$rules".toByteArray())
            val root = JSONObject(String(bundle.body))
            for (name in listOf("wardrobe.json", "legendary-melee-catalog.json", "legendary-pistol-catalog.json")) {
                val catalog = ManagedRuleBundle.panel(service, root, name)
                ManagedRuleBundle.atomic(profileDirectory.resolve(name), catalog.toString().toByteArray())
            }
            val scope = LocalDeviceProfileScope.INSTANCE.resolve(service)
            ManagedRuleBundle.atomic(profileDirectory.resolve("device-scope.json"), scope.toString().toByteArray())
        }
        handle = NativePackets.start(profileDirectory.absolutePath)
    }

    fun close() = NativePackets.close(handle)
}
