/*
 * Gives a device-scope JSON record that stays the same across starts by keeping it in private
 * preferences. Only when no record is stored does resolve pass the ANDROID_ID to
 * DeviceProfileScope.resolve and store the result.
 */
package com.github.kr328.clash.service.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.github.kr328.clash.common.util.DeviceProfileScope;

import org.json.JSONObject;

public final class LocalDeviceProfileScope {
    public static final LocalDeviceProfileScope INSTANCE = new LocalDeviceProfileScope();

    // The first record is saved so later starts validate the same scope instead of deriving a new one.
    public JSONObject resolve(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device_profile_scope", Context.MODE_PRIVATE);
        String saved = prefs.getString("record", null);
        // With a saved record the ID argument is null, so the result depends on the saved text
        // alone.
        JSONObject record = DeviceProfileScope.INSTANCE.resolve(saved, saved != null ? null
            : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        if (saved == null) {
            // commit writes synchronously, so the record is stored before it is returned.
            prefs.edit().putString("record", record.toString()).commit();
        }
        return record;
    }
}
