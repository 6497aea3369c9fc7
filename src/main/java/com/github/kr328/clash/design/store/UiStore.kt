package com.github.kr328.clash.design.store

import android.content.Context
import com.github.kr328.clash.store.boolean

class UiStore(context: Context) {
    private val store = context.getSharedPreferences("ui", Context.MODE_PRIVATE)

    var enableVpn: Boolean by store.boolean("enable_vpn", true)
}
