/*
 * Builds a filtered copy of a melee readiness JSON object through LegendaryReadinessFields.copy,
 * keeping only listed keys whose values have the expected type and range. Top-level keys come from
 * the static lists. The nested "postbirth" and "skillPackets" objects are filtered with their own
 * lists and added only when the input holds them as JSON objects. Every other key in the input is
 * dropped.
 */
package com.github.kr328.clash.common.util;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LegendaryMeleeReadiness {
    public static final List flags = CollectionsKt.listOf(new String[]{"desiredSaved", "battleMappingKnown", "modelReturned", "actualModelReturned", "awaitingNextBirth", "primeAckConfirmed", "deliveryBlocked", "transportDeliveryBlocked", "bridgeModelBound"});
    public static final List states = CollectionsKt.listOf(new String[]{"runtimeState", "applyReason", "bridgeBlockReason"});
    public static final List counts = CollectionsKt.listOf(new String[]{"birthReturned", "birthAttempts", "birthRejected", "primeReturned", "primeAckCount", "skillKeysReturned", "skillUplinkKeysReturned", "itemUplinkKeysReturned", "inspectRequestsConsumed", "blockedDeliveries", "liveReturnedModelCount", "skillManagerCount"});
    public static final List postbirthFlags = CollectionsKt.listOf(new String[]{"baselineKnown", "baselineReturned", "baselineAcked", "preparationKnown", "preparationAcked", "ownerCreationAcked", "renderConfirmed", "attackConfirmed", "inspectionConfirmed"});
    public static final List postbirthCounts = CollectionsKt.listOf(new String[]{"postbirthReturned", "postbirthAckConfirmed", "preparationReturned", "preparationAckConfirmed", "birthAckConfirmed", "nativeSkillOverwritesReturned", "skillRepairsReturned", "skillRepairsAcked", "skillRepairRetryLimit"});
    public static final List skillPacketCounts = CollectionsKt.listOf(new String[]{"pinCount", "rawReturned", "keysReturned", "foreignEdited", "saturated"});

    public static JSONObject sanitize(JSONObject data) throws JSONException {
        // "choice" is the only int-ranged key here, so it survives only as a value from 0 to
        // Integer.MAX_VALUE. The counts sit in the long slot, so birthAttempts of 5000000000 is
        // kept while -1 is dropped.
        JSONObject out = LegendaryReadinessFields.copy(data, flags, states, java.util.Collections.singletonList("choice"), counts, kotlin.collections.EmptyList.INSTANCE);
        // A null data yields an empty object from copy and no nested keys. A "postbirth" value
        // that is a string or array is skipped rather than causing a failure.
        Object postbirth = (data != null) ? data.opt("postbirth") : null;
        JSONObject postbirthObj = (postbirth instanceof JSONObject) ? (JSONObject)postbirth : null;
        if (postbirthObj != null) {
            // Inside postbirth, "reason" is the only token-checked string, and preparationTarget
            // and preparationSource are limited to the int range.
            out.put("postbirth", LegendaryReadinessFields.copy(
                postbirthObj,
                postbirthFlags,
                java.util.Collections.singletonList("reason"),
                CollectionsKt.listOf(new String[]{"preparationTarget", "preparationSource"}),
                postbirthCounts,
                kotlin.collections.EmptyList.INSTANCE
            ));
        }
        Object skillPackets = (data != null) ? data.opt("skillPackets") : null;
        JSONObject skillPacketsObj = (skillPackets instanceof JSONObject) ? (JSONObject)skillPackets : null;
        if (skillPacketsObj != null) {
            // Only deliveryBlocked is kept as a boolean, and the packet counts are long-ranged.
            // The nested object has no string or int fields.
            out.put("skillPackets", LegendaryReadinessFields.copy(
                skillPacketsObj,
                java.util.Collections.singletonList("deliveryBlocked"),
                kotlin.collections.EmptyList.INSTANCE,
                kotlin.collections.EmptyList.INSTANCE,
                skillPacketCounts,
                kotlin.collections.EmptyList.INSTANCE
            ));
        }
        return out;
    }
}
