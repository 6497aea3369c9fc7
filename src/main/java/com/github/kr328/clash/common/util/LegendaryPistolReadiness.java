/*
 * Filters a pistol readiness JSON object the same way, using the static key lists for its
 * top-level fields. It then rebuilds the input "bindings" array as "weaponBindings" and the
 * "weaponPlans" array under the same name. Each array is read only up to its first 32 entries, and
 * non-object entries are skipped. Each remaining entry is whitelisted on its own, then kept only
 * if its carrier is nonzero, and for plans its sourceItem too.
 */
package com.github.kr328.clash.common.util;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LegendaryPistolReadiness {
    public static JSONObject sanitize(JSONObject data) throws JSONException {
        JSONObject out = LegendaryReadinessFields.copy(
            data,
            flags,
            states,
            resources,
            counts,
            kotlin.collections.EmptyList.INSTANCE
        );
        Object bindings = (data != null) ? data.opt("bindings") : null;
        JSONArray bindingsArray = (bindings instanceof JSONArray) ? (JSONArray)bindings : null;
        if (bindingsArray != null) {
            JSONArray array = new JSONArray();
            // Only indexes 0 to 31 are examined. With 40 entries, entries 32 to 39 are ignored
            // even if valid, and a skipped or rejected entry does not free a slot for a later one.
            for (int index = 0, count = Math.min(bindingsArray.length(), 32); index < count; index++) {
                JSONObject item = bindingsArray.optJSONObject(index);
                if (item == null) continue;
                JSONObject binding = LegendaryReadinessFields.copy(
                    item,
                    java.util.Collections.singletonList("modelReturned"),
                    kotlin.collections.EmptyList.INSTANCE,
                    CollectionsKt.listOf(new String[]{"carrier", "sourceItem", "choice", "targetItem"}),
                    kotlin.collections.EmptyList.INSTANCE,
                    kotlin.collections.EmptyList.INSTANCE
                );
                // carrier must pass the int filter and be nonzero. An entry whose carrier is
                // missing, 0, negative or above Integer.MAX_VALUE is dropped.
                if (binding.has("carrier") && binding.getLong("carrier") != 0L) {
                    array.put(binding);
                }
            }
            // An empty array is still written when "bindings" exists but no entry qualifies.
            out.put("weaponBindings", array);
        }
        Object plans = (data != null) ? data.opt("weaponPlans") : null;
        JSONArray plansArray = (plans instanceof JSONArray) ? (JSONArray)plans : null;
        if (plansArray != null) {
            JSONArray array = new JSONArray();
            for (int index = 0, count = Math.min(plansArray.length(), 32); index < count; index++) {
                JSONObject item = plansArray.optJSONObject(index);
                if (item == null) continue;
                // retryCount, magazineType and magazineOperation are in the unsigned slot, so they
                // are kept up to 4294967295. For example, 3000000000 survives and -1 does not.
                JSONObject plan = LegendaryReadinessFields.copy(
                    item,
                    CollectionsKt.listOf(new String[]{"modelReturned", "pending", "rawReturned", "withheld", "magazineBaselineKnown", "magazineValidItem", "magazineValidInstance"}),
                    java.util.Collections.singletonList("reason"),
                    CollectionsKt.listOf(new String[]{"carrier", "sourceItem", "choice", "desiredChoice", "targetItem", "magazineSourceResource"}),
                    kotlin.collections.EmptyList.INSTANCE,
                    CollectionsKt.listOf(new String[]{"retryCount", "magazineType", "magazineOperation"})
                );
                // Both ids must be present, non-negative, within int range and nonzero. A plan
                // with carrier 7 and sourceItem 0 is discarded.
                if (plan.has("carrier") && plan.getLong("carrier") != 0L &&
                    plan.has("sourceItem") && plan.getLong("sourceItem") != 0L) {
                    array.put(plan);
                }
            }
            out.put("weaponPlans", array);
        }
        return out;
    }

    public static final List flags = CollectionsKt.listOf(
        new String[]{"desiredSaved", "battleMappingKnown", "modelReturned", "lobbyMappingKnown", "lobbyRefreshPending", "lobbyModelReturned", "primeAckConfirmed", "transportDeliveryBlocked", "actualModelReturned", "awaitingNextBirth"}
    );
    public static final List states = CollectionsKt.listOf(
        new String[]{"runtimeState", "applyReason", "lobbyState"}
    );
    public static final List resources = CollectionsKt.listOf(
        new String[]{"choice", "lobbyTarget"}
    );
    public static final List counts = CollectionsKt.listOf(
        new String[]{"birthAttempts", "birthRejected", "birthReturned", "primeReturned", "primeAckCount", "blockedDeliveries"}
    );
}
