package com.github.kr328.clash

import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.core.model.FetchStatus
import com.github.kr328.clash.service.data.ImportedDao
import com.github.kr328.clash.service.remote.IFetchObserver
import com.github.kr328.clash.service.remote.IFetchObserverDelegate
import com.github.kr328.clash.service.remote.sendFetchStatus
import com.github.kr328.clash.service.store.ServiceStore
import com.github.kr328.clash.service.util.importedDir
import com.github.kr328.clash.store.AppStore
import com.lmwd.nt.R
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfilesActivityTest {
    private val server = TestServer()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun tearDown() = server.stop()

    private fun add(activity: ProfilesActivity, name: String, path: String) {
        submit(activity, name, server.url(path))
        waitFor { ImportedDao().queryAll().any { it.name == name } }
    }

    private fun submit(activity: ProfilesActivity, name: String, url: String) {
        activity.findViewById<View>(R.id.add_view)!!.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val fields = views(dialog.window!!.decorView).filterIsInstance<EditText>().toList()
        fields[0].setText(name)
        fields[1].setText(url)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun rows(list: RecyclerView): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { texts(list.getChildAt(it)) }
    }

    @Test
    fun addsTwoUpdatesAllKeepsOthersWhenOneFailsAndSelects() {
        server.pages["/a"] = "a: 1"
        server.pages["/b"] = "b: 1"
        val activity = Robolectric.buildActivity(ProfilesActivity::class.java).setup().get()
        val list = views(activity.window.decorView).filterIsInstance<RecyclerView>().first()
        assertEquals(0, list.adapter!!.itemCount)

        add(activity, "甲", "/a")
        add(activity, "乙", "/b")
        waitFor { list.adapter!!.itemCount == 2 }

        server.pages["/a"] = "a: 2"
        server.pages.remove("/b")
        activity.findViewById<ViewGroup>(R.id.update_layout)!!.getChildAt(0).performClick()
        val status = activity.findViewById<TextView>(R.id.profiles_status)!!
        waitFor { status.text.startsWith("上次更新") }
        val (a, b) = ImportedDao().queryAll().sortedBy { it.name != "甲" }
        assertEquals("a: 2", app.importedDir.resolve("${a.uuid}/config.yaml").readText())
        assertEquals("b: 1", app.importedDir.resolve("${b.uuid}/config.yaml").readText())
        assertTrue(AppStore(app).updatedAt > 0)
        val shown = rows(list)
        assertEquals(2, shown.size)
        assertTrue(shown.single { "乙" in it }.contains("更新失败"))
        assertTrue(!shown.single { "甲" in it }.contains("更新失败"))

        list.getChildAt(shown.indexOfFirst { "甲" in it }).performClick()
        waitFor { ServiceStore(app).activeProfile == a.uuid }
        val sent = shadowOf(app).broadcastIntents.last { it.action == Intents.ACTION_PROFILE_CHANGED }
        assertEquals(a.uuid.toString(), sent.getStringExtra("uuid"))
    }

    @Test
    fun failedAddsReportTheirFailureLast() {
        val activity = Robolectric.buildActivity(ProfilesActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.profiles_status)!!
        submit(activity, "戊", "http://127.0.0.1:99999/p.yaml")
        waitFor { status.text.startsWith("添加失败") }
        assertEquals("添加失败：port out of range:99999", status.text.toString())

        // The address answers while a frame is pending (a sync barrier, as on a phone): the result still comes last
        server.hold = CountDownLatch(1)
        submit(activity, "己", server.url("/missing"))
        waitFor { status.text.startsWith("正在更新 己") }
        val queue = Looper.getMainLooper().queue
        val frame = queue.postSyncBarrier()
        server.hold!!.countDown()
        waitFor { status.text.startsWith("添加失败") }
        queue.removeSyncBarrier(frame)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("添加失败：${server.url("/missing")}", status.text.toString())
        assertEquals(0, ImportedDao().queryAll().size)
    }

    @Test
    fun fetchStatusCrossesTheBinder() {
        var received: FetchStatus? = null
        val delegate = IFetchObserverDelegate(IFetchObserver { received = it })
        val status = FetchStatus(FetchStatus.Action.Failed, listOf("乙", "HTTP 404"), 2, 3)
        delegate.sendFetchStatus(status)
        assertEquals(status, received)
    }
}
