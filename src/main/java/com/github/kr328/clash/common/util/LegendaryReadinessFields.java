/*
 * Copies chosen keys from a JSON object into a new one, keeping each only when its value has the
 * expected type. Booleans pass as they are. Strings pass only when they fully match the token
 * pattern. Integer and Long values pass only when non-negative and within a per-key upper bound.
 * The readiness sanitizers call this once per object with their own key lists.
 */
package com.github.kr328.clash.common.util;

import java.util.List;

import kotlin.text.Regex;

import org.json.JSONException;
import org.json.JSONObject;

public final class LegendaryReadinessFields {
    /**
     * matches requires the whole string to fit, so only 1 to 96 lowercase ASCII letters, digits or
     * hyphens pass; "Ready" or an empty string is dropped.
     */
    public static final Regex stateToken = new Regex("[a-z0-9-]{1,96}");

    public static JSONObject copy(
        JSONObject source,
        List booleans,
        List states,
        List ints,
        List longs,
        List unsigned
    ) throws JSONException {
        JSONObject target = new JSONObject();
        // A null source gives an empty object, so callers never receive null.
        if (source == null) return target;
        for (int index = 0, count = booleans.size(); index < count; index++) {
            String key=(String)booleans.get(index);
            Object v=source.opt(key);
            if (v instanceof Boolean) {
                target.put(key,((Boolean)v).booleanValue());
            }
        }
        for (int index = 0, count = states.size(); index < count; index++) {
            String key=(String)states.get(index);
            Object v=source.opt(key);
            if (v instanceof String && stateToken.matches((CharSequence)v)) {
                target.put(key,v);
            }
        }
        // The three numeric lists are walked as one concatenated list. ints is tested first, so a
        // key listed in both ints and unsigned gets the Integer bound.
        for (int index = 0, flat = kotlin.collections.CollectionsKt.plus(kotlin.collections.CollectionsKt.plus(ints, longs), unsigned).size(); index < flat; index++) {
            String key=(String)kotlin.collections.CollectionsKt.plus(kotlin.collections.CollectionsKt.plus(ints, longs), unsigned).get(index);
            Object v=source.opt(key);
            // Any other value type, such as a Double or a numeric string, is never copied, so 3.0
            // or "3" is skipped.
            if (v instanceof Integer || v instanceof Long) {
                long numericValue=((Number)v).longValue();
                // only non-negative values within the field's range are kept
                long max=ints.contains(key)
                    ? Integer.MAX_VALUE
                    : (unsigned.contains(key) ? 4294967295L : Long.MAX_VALUE);
                // An int-slot key holding 2147483648 as a Long is dropped, while a long-slot key
                // keeps the same value.
                if (0L<=numericValue && numericValue<=max) {
                    target.put(key,v);
                }
            }
        }
        return target;
    }

}
