/*
 * Tests the service side of the app. The VPN consent path forces the tunnel settings off and
 * starts TunService only after consent. TunService writes the engine profile and stops on a
 * broadcast request. ConfigurationModule reports engine bind failures and missing profiles as load
 * exceptions through its events channel, and keeps only the saved selections the loaded profile
 * accepts. PlainService gives the engine and module a bare Service context with none of
 * TunService's behavior. probe() shows whether the local proxy answers, with null meaning
 * unreachable.
 */
package com.github.kr328.clash.service

import android.app.Application
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.test.core.app.ApplicationProvider
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.service.clash.module.ConfigurationModule
import com.github.kr328.clash.service.data.Database
import com.github.kr328.clash.service.data.Imported
import com.github.kr328.clash.service.data.ImportedDao
import com.github.kr328.clash.service.data.Selection
import com.github.kr328.clash.service.store.ServiceStore
import com.github.kr328.clash.service.util.importedDir
import com.github.kr328.clash.service.util.sendBroadcastSelf
import com.github.kr328.clash.servers.ServerRepository
import com.github.kr328.clash.util.ClashKt
import com.github.kr328.clash.waitFor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.UUID

class PlainService : Service() {
    override fun onBind(intent: Intent?) = null
}

@RunWith(RobolectricTestRunner::class)
class EngineServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun probe() = runBlocking { ServerRepository(app).latency(ServerRepository.DEFAULT) }

    @Test
    fun startAsksConsentForcesSettingsThenStartsTunService() {
        // Every flag starts true so the test can see startClashService force each one off.
        val store = ServiceStore(app).apply { bypassPrivateNetwork = true; systemProxy = true; allowBypass = true; allowIpv6 = true }
        // A non-null prepare intent means consent is still needed. startClashService returns that
        // intent and starts no service, yet the settings are already forced.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        assertEquals("consent", ClashKt.startClashService(app, false)?.action)
        assertFalse(store.bypassPrivateNetwork || store.systemProxy || store.allowBypass || store.allowIpv6)
        assertEquals("gvisor", store.tunStackMode)
        assertNull(shadowOf(app).peekNextStartedService())

        // With no prepare intent, consent counts as given, so the call returns null and starts
        // TunService.
        ShadowVpnService.setPrepareResult(null)
        assertNull(ClashKt.startClashService(app, false))
        assertEquals(TunService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun tunServiceLoadsEngineProfileThenStopsOnRequest() {
        var loaded = false
        // The receiver is registered before the service is created so the profile-loaded broadcast
        // cannot be missed.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { loaded = true }
        }, IntentFilter(Intents.ACTION_PROFILE_LOADED), Context.RECEIVER_NOT_EXPORTED)
        val controller = Robolectric.buildService(TunService::class.java).create()
        waitFor { loaded }
        // Checks the engine profile under files/fwq/profile: the catch-all rule in config.yaml,
        // schema 1 of the device scope, and the pistol catalog file.
        val profile = app.filesDir.resolve("fwq/profile")
        assertTrue(profile.resolve("config.yaml").readText().contains("MATCH,LOCAL-NATIVE"))
        assertTrue(profile.resolve("device-scope.json").readText().contains("\"schema\":1"))
        assertTrue(profile.resolve("legendary-pistol-catalog.json").isFile)
        // The proxy must answer while TunService runs, and stop answering after the stop request
        // and destroy.
        assertTrue(probe() != null)

        app.sendBroadcastSelf(Intent(Intents.ACTION_CLASH_REQUEST_STOP))
        waitFor { shadowOf(controller.get()).isStoppedBySelf }
        controller.destroy()
        waitFor { probe() == null }
    }

    @Test
    fun engineFailureIsReportedAsLoadException() {
        // Holding port 17897 first makes the engine's bind fail. The first event must then carry
        // the engine's error behind the "本地封包引擎异常：" prefix.
        ServerSocket().use { busy ->
            busy.bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 17897))
            // The service is built but not created, so only its context reaches the module.
            val module = ConfigurationModule(Robolectric.buildService(TunService::class.java).get())
            val failure = runBlocking {
                // execute runs on another dispatcher while this coroutine waits at most 10 s for
                // the first event.
                launch(Dispatchers.Default) { module.execute() }
                withTimeout(10_000) { module.events.receive() }
            }
            assertTrue(failure.message!!, failure.message!!.startsWith("本地封包引擎异常：端口 17897 绑定失败"))
        }
    }

    private fun importProfile(yaml: String?): Imported {
        // Inserts the record, marks it active, and writes config.yaml only for non-null text, so
        // the missing-profile test gets a record with no file.
        val imported = Imported(UUID.randomUUID(), "示例", "http://127.0.0.1/p", " ", 0)
        ImportedDao().insert(imported)
        ServiceStore(app).activeProfile = imported.uuid
        if (yaml != null) app.importedDir.resolve("${imported.uuid}/config.yaml").apply { parentFile!!.mkdirs() }.writeText(yaml)
        return imported
    }

    @Test
    fun plainServiceAppliesAcceptedSelectionsAndDeletesTheRest() {
        // Group proxy lists a and b. The flow-style group auto lists only a.
        val imported = importProfile(
            "proxies:\n  - {name: a, type: http}\nproxy-groups:\n  - name: proxy\n    type: select\n    proxies:\n      - a\n      - b\n" +
                "  - {name: auto, type: select, proxies: [a]}\nrules:\n  - MATCH,proxy\n"
        )
        val dao = Database.database.openSelectionProxyDao()
        // Saves three selections. proxy→b is valid. auto→b names a proxy that auto lacks.
        // missing→a names a group the profile lacks. Only the first must remain after loading.
        listOf("proxy" to "b", "auto" to "b", "missing" to "a").forEach { dao.setSelected(Selection(imported.uuid, it.first, it.second)) }
        val module = ConfigurationModule(Robolectric.buildService(PlainService::class.java).create().get())
        runBlocking {
            // execute keeps running after the load, so the job is cancelled once the profile name
            // shows up in StatusProvider.
            val job = launch(Dispatchers.Default) { module.execute() }
            waitFor { StatusProvider.currentProfile == "示例" }
            job.cancel()
        }
        assertEquals(listOf(Selection(imported.uuid, "proxy", "b")), dao.querySelections(imported.uuid))
    }

    @Test
    fun missingProfileEndsTheLoopWithLoadException() {
        val imported = importProfile(null)
        val module = ConfigurationModule(Robolectric.buildService(PlainService::class.java).create().get())
        runBlocking {
            // With the config file missing, execute must return by itself within 10 s, and the
            // event names the profile's uuid.
            withTimeout(10_000) { module.execute() }
            assertTrue(module.events.receive().message!!.contains(imported.uuid.toString()))
        }
    }
}
