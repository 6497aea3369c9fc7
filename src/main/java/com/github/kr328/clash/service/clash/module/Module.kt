package com.github.kr328.clash.service.clash.module

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.github.kr328.clash.service.util.registerReceiverSelf
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

abstract class Module<E>(val service: Service) {
    private val receivers = mutableListOf<BroadcastReceiver>()
    private val _events = Channel<E>(Channel.UNLIMITED)
    val events: ReceiveChannel<E> = _events

    protected abstract suspend fun run()

    suspend fun execute() {
        try {
            run()
        } finally {
            receivers.forEach(service::unregisterReceiver)
            receivers.clear()
        }
    }

    protected fun receiveBroadcast(configure: IntentFilter.() -> Unit): ReceiveChannel<Intent> {
        val channel = Channel<Intent>(Channel.UNLIMITED)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                channel.trySend(intent)
            }
        }
        service.registerReceiverSelf(receiver, IntentFilter().apply(configure))
        receivers += receiver
        return channel
    }

    protected suspend fun enqueueEvent(event: E) {
        _events.send(event)
    }
}
