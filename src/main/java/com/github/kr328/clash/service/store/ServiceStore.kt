package com.github.kr328.clash.service.store

import android.content.Context
import com.github.kr328.clash.store.boolean
import com.github.kr328.clash.store.string
import java.util.UUID

class ServiceStore(context: Context) {
    private val store = context.getSharedPreferences("service", Context.MODE_PRIVATE)

    var gameNetworkPolicyV2: Boolean by store.boolean("game_network_policy_v2", false)
    var tunStackMode: String by store.string("tun_stack_mode", "system")
    var bypassPrivateNetwork: Boolean by store.boolean("bypass_private_network", true)
    var systemProxy: Boolean by store.boolean("system_proxy", true)
    var allowBypass: Boolean by store.boolean("allow_bypass", true)
    var allowIpv6: Boolean by store.boolean("allow_ipv6", true)
    var activeProfile: UUID?
        get() = store.getString("active_profile", null)?.let(UUID::fromString)
        set(value) = store.edit().putString("active_profile", value?.toString()).apply()
}
