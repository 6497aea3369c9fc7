package com.github.kr328.clash.servers

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.github.kr328.clash.service.util.registerReceiverSelf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Calls back when another app may have come over the overlays (unlock, screen on, rotation), so they are added again on top.
class GameOverlayController(private val service: Service, private val scope: CoroutineScope, private val restore: () -> Unit) {
    private var job: Job? = null
    private var registered = false
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { job?.cancel(); job = scope.launch { delay(500); restore() } }
    }

    fun start() {
        val filter = IntentFilter(Intent.ACTION_USER_PRESENT).apply { addAction(Intent.ACTION_SCREEN_ON); addAction(Intent.ACTION_CONFIGURATION_CHANGED) }
        service.registerReceiverSelf(receiver, filter)
        registered = true
    }

    fun stop() { job?.cancel(); if (registered) service.unregisterReceiver(receiver); registered = false }
}
