package com.github.kr328.clash.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.common.log.Log
import com.github.kr328.clash.service.clash.module.ConfigurationModule
import com.github.kr328.clash.service.util.registerReceiverSelf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class TunService : VpnService() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = stopSelf()
    }

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)!!
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel("vpn", "加速服务", NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, "vpn")
        } else @Suppress("DEPRECATION") Notification.Builder(this)
        startForeground(1, builder.setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle("加速运行中").build())
        registerReceiverSelf(stopReceiver, IntentFilter(Intents.ACTION_CLASH_REQUEST_STOP))

        val configuration = ConfigurationModule(this)
        scope.launch { configuration.execute() }
        scope.launch {
            val failure = configuration.events.receive()
            Log.w("加速已停止：${failure.message}", failure)
            stopSelf()
        }
    }

    override fun onDestroy() {
        unregisterReceiver(stopReceiver)
        scope.cancel()
        StatusProvider.currentProfile = null
        super.onDestroy()
    }
}
