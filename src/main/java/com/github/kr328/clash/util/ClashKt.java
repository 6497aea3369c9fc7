/*
 * Starts and stops the VPN tunnel and its floating panel service. startClashService writes fixed
 * settings, then asks VpnService.prepare for consent; if consent is still needed it returns that
 * Intent and starts nothing. Otherwise it starts TunService in the foreground and, when allowed,
 * the overlay service, and returns null. stopClashService stops the overlay and broadcasts a stop
 * request to the app.
 */
package com.github.kr328.clash.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.provider.Settings;
import android.widget.Toast;

import com.github.kr328.clash.common.compat.ServicesKt;
import com.github.kr328.clash.common.constants.Intents;
import com.github.kr328.clash.common.util.ComponentsKt;
import com.github.kr328.clash.design.store.UiStore;
import com.github.kr328.clash.servers.WardrobeOverlayService;
import com.github.kr328.clash.service.TunService;
import com.github.kr328.clash.service.store.ServiceStore;
import com.github.kr328.clash.service.util.BroadcastKt;

import kotlin.jvm.internal.Reflection;

public abstract class ClashKt {
    public static final Intent startClashService(Context context, boolean resetOverlay) {
        ServiceStore serviceStore = new ServiceStore(context);
        // One-time step: the first start with the flag false sets the stack to gvisor, and later
        // starts keep whatever stack mode is stored.
        if (!serviceStore.getGameNetworkPolicyV2()) {
            serviceStore.setTunStackMode("gvisor");
            serviceStore.setGameNetworkPolicyV2(true);
        }
        // These four settings are overwritten on every start, whatever was stored before.
        serviceStore.setBypassPrivateNetwork(false);
        serviceStore.setSystemProxy(false);
        serviceStore.setAllowBypass(false);
        serviceStore.setAllowIpv6(false);
        new UiStore(context).setEnableVpn(true);
        Intent prepare = VpnService.prepare(context);
        // The settings above are already saved even when this consent Intent is returned early.
        if (prepare != null) {
            return prepare;
        }
        ServicesKt.startForegroundServiceCompat(context, ComponentsKt.getIntent(Reflection.getOrCreateKotlinClass(TunService.class)));
        SharedPreferences sharedPreferences = context.getSharedPreferences("wardrobe_panel", Context.MODE_PRIVATE);
        // resetOverlay clears the user-closed flag so a panel the user dismissed is shown again.
        if (resetOverlay) {
            sharedPreferences.edit().putBoolean("overlay_user_destroyed", false).apply();
        }
        // The panel starts only if the user has not closed it and overlay permission is granted.
        if (!sharedPreferences.getBoolean("overlay_user_destroyed", false) && Settings.canDrawOverlays(context)) {
            try {
                ServicesKt.startForegroundServiceCompat(context, ComponentsKt.getIntent(Reflection.getOrCreateKotlinClass(WardrobeOverlayService.class)));
                return null;
            } catch (IllegalStateException unused) {
                Toast.makeText(context, "请从主界面启动悬浮面板", Toast.LENGTH_SHORT).show();
                return null;
            }
        }
        return null;
    }

    public static final void stopClashService(ContextWrapper contextWrapper) {
        contextWrapper.stopService(ComponentsKt.getIntent(Reflection.getOrCreateKotlinClass(WardrobeOverlayService.class)));
        // The tunnel is stopped by a broadcast to this app rather than by stopService.
        BroadcastKt.sendBroadcastSelf(contextWrapper, new Intent(Intents.ACTION_CLASH_REQUEST_STOP));
    }
}
