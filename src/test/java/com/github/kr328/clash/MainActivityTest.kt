package com.github.kr328.clash

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.servers.ServerRepository
import com.github.kr328.clash.servers.WardrobeOverlayService
import com.github.kr328.clash.service.StatusProvider
import com.github.kr328.clash.service.TunService
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = TestServer()

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("fwq.config.url")
    }

    private fun open(): MainActivity {
        System.setProperty("fwq.config.url", server.url("/config"))
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun screen(activity: MainActivity) = texts(activity.window.decorView)

    @Test
    fun showsServerLatencyFailureAnnouncementAndNewerVersion() {
        server.pages["/config"] = "公告[今晚维护]公告 更新[开]更新 版本号[2.0]版本号 更新地址[http://127.0.0.1/app]更新地址"
        // The screen opens while the config server has not answered yet
        server.hold = CountDownLatch(1)
        val activity = open()
        assertTrue("公告加载中…" in screen(activity))
        server.hold!!.countDown()
        waitFor { "今晚维护" in screen(activity) && "延迟测试失败" in screen(activity) && ShadowDialog.getLatestDialog() != null }
        assertTrue(ServerRepository.DEFAULT.displayText in screen(activity))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertTrue("当前版本：1.0" in dialog.findViewById<TextView>(android.R.id.message)!!.text)
    }

    @Test
    fun malformedOrUnreachableConfigOffersNoUpdateAndKeepsTheAnnouncement() {
        server.pages["/config"] = "公告[旧公告]公告 更新[开]更新 版本号[abc]版本号 更新地址[http://127.0.0.1/app]更新地址"
        val first = open()
        waitFor { "旧公告" in screen(first) }
        Thread.sleep(300)
        waitFor { true }
        assertNull(ShadowDialog.getLatestDialog())

        server.stop()
        val second = open()
        waitFor { "旧公告" in screen(second) }
        Thread.sleep(300)
        waitFor { true }
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse("公告加载中" in screen(second))
    }

    @Test
    fun startAsksForConsentThenRunsOnlyOnceTheEngineLoads() {
        StatusProvider.currentProfile = null
        ShadowSettings.setCanDrawOverlays(true)
        ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("wardrobe_panel", 0).edit().putBoolean("overlay_user_destroyed", true).commit()
        val activity = open()
        val toggle = views(activity.window.decorView).filterIsInstance<Button>().first { it.text == "启动" }
        ShadowVpnService.setPrepareResult(Intent("consent"))
        toggle.performClick()
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals("consent", asked.intent.action)

        // With the engine port taken the service stops itself and the screen stays at 启动
        ShadowVpnService.setPrepareResult(null)
        ServerSocket(17897, 50, InetAddress.getByName("127.0.0.1")).use {
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
            assertEquals(TunService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
            // The explicit start brings back a panel closed with 销毁悬浮窗
            assertEquals(WardrobeOverlayService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
            val failed = Robolectric.buildService(TunService::class.java).create()
            waitFor { shadowOf(failed.get()).isStoppedBySelf }
            failed.destroy()
            assertEquals("启动", toggle.text)
        }

        toggle.performClick()
        val service = Robolectric.buildService(TunService::class.java).create()
        waitFor { toggle.text == "停止" }
        // A reopened screen shows the run as it is
        val reopened = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(views(reopened.window.decorView).filterIsInstance<Button>().any { it.text == "停止" })
        toggle.performClick()
        assertEquals("启动", toggle.text)
        assertTrue(shadowOf(activity.application).broadcastIntents.any { it.action == Intents.ACTION_CLASH_REQUEST_STOP })
        waitFor { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()
    }
}
