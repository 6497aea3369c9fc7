package com.github.kr328.clash.servers

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.core.fwq.LocalCapability
import com.github.kr328.clash.core.fwq.NativePackets
import com.github.kr328.clash.service.util.sendBroadcastSelf
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ServerRepository(@JvmField val context: Context) {
    @JvmField
    val noticeCache: SharedPreferences =
        context.getSharedPreferences("remote-announcement", Context.MODE_PRIVATE)
    @JvmField
    val presentationCache: SharedPreferences =
        context.getSharedPreferences("remote-presentation", Context.MODE_PRIVATE)

    /**
     * The lock is shared by every instance, so concurrent fetches cannot interleave their cache
     * writes.
     */
    suspend fun list(): ServerList = presentationFetch.withLock {
        val payload = runCatching { NativePackets.fetchUpdateConfig() }.getOrNull().also {
            // runCatching also catches cancellation, so this check stops a cancelled call before
            // it writes either cache.
            currentCoroutineContext().ensureActive()
        }
        val capability = LocalCapability.parse(payload)
        // A failed fetch leaves both caches untouched, and the last stored announcement is still
        // returned.
        if (payload != null) {
            capability.announcement?.let { noticeCache.edit().putString("content", it).apply() }
            val previous = presentationCache.getBoolean("drawing_enabled", false)
            val next = capability.drawingEnabled
            // Read before the overwrite, so the broadcast fires only on a real change; the false
            // default makes a first true count.
            val changed = previous != next
            presentationCache.edit().putBoolean("drawing_enabled", next).apply()
            if (changed) context.sendBroadcastSelf(
                Intent(Intents.ACTION_PRESENTATION_CHANGED)
                    .putExtra("drawing_allowed", next)
            )
        }
        ServerList(listOf(DEFAULT), Announcement(noticeCache.getString("content", "暂无公告") ?: "暂无公告"))
    }

    suspend fun latency(server: ManagedServer): Long? = try {
        val started = SystemClock.elapsedRealtime()
        // A completed connect is the probe; 1 ms minimum keeps success distinct from zero.
        physicalSocket(500).use { }
        (SystemClock.elapsedRealtime() - started).coerceAtLeast(1L)
    } catch (_: IOException) {
        null
    }

    // Opens a plain connection to the local engine port; closes the socket if connecting fails.
    private suspend fun physicalSocket(timeout: Int): Socket = withContext(Dispatchers.IO) {
        Socket().apply {
            try {
                connect(InetSocketAddress("127.0.0.1", 17897), timeout)
            } catch (failure: Exception) {
                close()
                throw failure
            }
        }
    }

    companion object {
        @JvmField
        val presentationFetch = Mutex()
        @JvmField
        val DEFAULT = ManagedServer()
        @JvmStatic
        fun getSelected(): ManagedServer = DEFAULT
    }
}
