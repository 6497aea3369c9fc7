/*
 * Validates three packaged catalogs (warehouse, ornament and weapon-upgrade effects) and derives
 * from them the set of throwable resource ids. The constructor copies each catalog and filters the
 * ornament rows through isThrowable against the shared carriers map. It collects the ids of the
 * matching rows into localIds. It then checks that the warehouse lists every such id, that each
 * upgrade group is well formed and entirely owned or entirely unowned, and that effects use only
 * managed abilities. Any inconsistency throws during construction. Afterwards ownedResource
 * answers membership queries against localIds and CARRIERS.
 */
package com.github.kr328.clash.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalThrowableCatalogs {

    /**
     * A type 8 row's carrier list must lie wholly inside or wholly outside this set, and
     * ownedResource also matches ids whose value divided by 1000 is in it.
     */
    public static final Set<Integer> CARRIERS = ArraysKt.toSet(new Integer[]{602002, 602003, 602004, 602075});
    public static final List<String> WAREHOUSE_COLUMNS = CollectionsKt.listOf("id", "type", "subtype", "quality", "mainTab", "category", "name");
    /**
     * Ornament rows are read by index: 0 is the resource id, 1 the ornament type, 2 the key of a
     * list in the carriers object.
     */
    public static final List<String> ORNAMENT_COLUMNS = CollectionsKt.listOf("resource", "ornamentType", "carrierList");
    public static final List<String> PANEL_COLUMNS = CollectionsKt.listOf("id", "name", "category", "quality", "icon", "weapons");

    public final JSONObject warehouse;

    public final JSONObject ornaments;

    public final JSONObject effects;

    /**
     * Ornament rows that passed isThrowable, in catalog order, each a JSONArray laid out as
     * ORNAMENT_COLUMNS.
     */
    public final ArrayList localRows;

    /**
     * Ids from column 0 of localRows; never empty once the constructor returns.
     */
    public final Set localIds;

    public LocalThrowableCatalogs(JSONObject warehouseCatalog, JSONObject ornamentCatalog, JSONObject effectCatalog) throws JSONException {
        this.warehouse = CatalogJson.copy(warehouseCatalog);
        this.ornaments = CatalogJson.copy(ornamentCatalog);
        this.effects = CatalogJson.copy(effectCatalog);
        // ornamentRows checks that every row's carrier-list id is a carriers key, so the
        // getJSONArray lookup inside isThrowable below finds it.
        ArrayList ornamentRows = ornamentRows(this.ornaments);
        ArrayList throwableRows = new ArrayList();
        for (Object element : ornamentRows) {
            JSONArray row = (JSONArray) element;
            JSONObject carrierCatalog = this.ornaments.getJSONObject("carriers");
            if (isThrowable(row, carrierCatalog)) throwableRows.add(element);
        }
        this.localRows = throwableRows;
        Collection resultList = new ArrayList(CollectionsKt.collectionSizeOrDefault(localRows, 10));
        for (Object item : localRows) {
            JSONArray row = (JSONArray) item;
            resultList.add(CatalogJson.positiveInt(row.get(0)));
        }
        Set localIds = CollectionsKt.toSet(resultList);
        this.localIds = localIds;
        // An ornament catalog with no throwable rows is rejected, so an instance never owns
        // nothing.
        if (localIds.isEmpty()) throw new IllegalArgumentException("Packaged throwable catalog is empty");
        Iterable warehouseRows = CatalogJson.rows(warehouse, WAREHOUSE_COLUMNS);
        Collection collection = new ArrayList(CollectionsKt.collectionSizeOrDefault(warehouseRows, 10));
        for (Object item : warehouseRows) {
            JSONArray row = (JSONArray) item;
            collection.add(CatalogJson.positiveInt(row.get(0)));
        }
        Set warehouseIds = CollectionsKt.toSet(collection);
        // Every throwable id must also be a warehouse row id; extra warehouse rows are allowed.
        if (!warehouseIds.containsAll(localIds)) {
            throw new IllegalArgumentException("Packaged throwable warehouse rows are missing");
        }
        // Called only for its checks: the returned list is discarded, but a malformed or mixed
        // upgrade group aborts construction.
        groups(warehouse);
        validateEffects(effects);
    }

    /**
     * Example: a type 8 row whose carrier list is [602002, 602075] returns true, [5, 7] returns
     * false and [602002, 5] throws; rows of any other type return false before their list is read.
     */
    public static boolean isThrowable(JSONArray row, JSONObject carriers) throws JSONException {
        // Only ornament type 8 rows can be throwable.
        if (CatalogJson.positiveInt(row.get(1)) != 8) return false;
        String key = String.valueOf(CatalogJson.positiveInt(row.get(2)));
        JSONArray carrierArray = carriers.getJSONArray(key);
        ArrayList carrierList = CatalogJson.integers(carrierArray);
        boolean hasThrowable;
        if (carrierList.isEmpty()) {
            hasThrowable = false;
        } else {
            Iterator iterator = carrierList.iterator();
            boolean containsThrowable = false;
            while (iterator.hasNext()) {
                Number value = (Number) iterator.next();
                int carrier = value.intValue();
                if (CARRIERS.contains(carrier)) {
                    containsThrowable = true;
                    break;
                }
            }
            hasThrowable = containsThrowable;
        }
        // Once one carrier matched, every carrier must match, so a list is never half throwable.
        if (hasThrowable && !carrierList.isEmpty()) {
            for (Number value : (ArrayList<Number>) carrierList) {
                int carrier = value.intValue();
                if (!CARRIERS.contains(carrier)) {
                    throw new IllegalArgumentException("Type 8 row mixes throwable and non-throwable carriers");
                }
            }
        }
        return hasThrowable;
    }

    /**
     * Each carriers key must pass positiveKey and name a non-empty list; each row's type and
     * carrier-list fields must pass positiveInt, and the list id must be a carriers key. The rows
     * come back unfiltered.
     */
    public static ArrayList ornamentRows(JSONObject ornamentCatalog) throws JSONException {
        JSONObject carriers = ornamentCatalog.getJSONObject("carriers");
        for (String key : CatalogJson.keys(carriers)) {
            CatalogJson.positiveKey(key);
            JSONArray carrierArray = carriers.getJSONArray(key);
            if (CatalogJson.integers(carrierArray).isEmpty()) {
                throw new IllegalArgumentException("Empty carrier list: " + key);
            }
        }
        ArrayList rows = CatalogJson.rows(ornamentCatalog, ORNAMENT_COLUMNS);
        for (Object row : rows) {
            CatalogJson.positiveInt(((JSONArray) row).get(1));
            int carrierId = CatalogJson.positiveInt(((JSONArray) row).get(2));
            if (!carriers.has(String.valueOf(carrierId))) {
                throw new IllegalArgumentException("Missing ornament carrier list: " + carrierId);
            }
        }
        return rows;
    }

    /**
     * projectilePolicy must exist but isn't read. Weapons entries keep their id in carrier,
     * projectiles entries in base, and each entry's abilities must be a subset of managedAbilities
     * or the error names the section and key.
     */
    public static void validateEffects(JSONObject effectCatalog) throws JSONException {
        JSONArray abilitiesArray = effectCatalog.getJSONArray("managedAbilities");
        Set abilities = CollectionsKt.toSet(CatalogJson.integers(abilitiesArray));
        effectCatalog.getJSONObject("projectilePolicy");
        for (Pair section : CollectionsKt.listOf(new Pair[]{new Pair("weapons", "carrier"), new Pair("projectiles", "base")})) {
            String sectionName = (String) section.getFirst();
            String idField = (String) section.getSecond();
            JSONObject sectionObj = effectCatalog.getJSONObject(sectionName);
            for (String key : CatalogJson.keys(sectionObj)) {
                CatalogJson.positiveKey(key);
                JSONObject item = sectionObj.getJSONObject(key);
                CatalogJson.positiveInt(item.get(idField));
                JSONArray abilityArray = item.getJSONArray("abilities");
                if (!abilities.containsAll(CatalogJson.integers(abilityArray))) {
                    throw new IllegalArgumentException("Unmanaged ability in " + sectionName + "/" + key);
                }
            }
        }
    }

    /**
     * Each group needs at least two distinct members, a keep value among them, a baseId passing
     * positiveInt and uniform ownership per throwableGroup. Example: members [3, 3] fails the
     * duplicate check, and members [3, 4] with keep 5 fails the keep check.
     */
    public final ArrayList groups(JSONObject upgradeCatalog) throws JSONException {
        JSONObject upgradePolicy = upgradeCatalog.getJSONObject("upgradePolicy");
        JSONArray groupsArray = upgradePolicy.getJSONArray("groups");
        Iterable indices = RangesKt.until(0, groupsArray.length());
        ArrayList resultList = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
        for (Object i : indices) {
            int index = (Integer) i;
            JSONObject group = groupsArray.getJSONObject(index);
            JSONArray membersArray = group.getJSONArray("members");
            ArrayList members = CatalogJson.integers(membersArray);
            if (members.size() < 2 || CollectionsKt.toSet(members).size() != members.size() || !members.contains(CatalogJson.positiveInt(group.get("keep")))) {
                throw new IllegalArgumentException("Invalid upgrade group");
            }
            CatalogJson.positiveInt(group.get("baseId"));
            throwableGroup(group);
            resultList.add(group);
        }
        return resultList;
    }

    /**
     * Integer division gives a thousands prefix: 602003017 / 1000 is 602003, which is in CARRIERS,
     * so that id is owned even without a local row.
     */
    public final boolean ownedResource(int id) {
        return this.localIds.contains(id) || CARRIERS.contains(id / 1000);
    }

    /**
     * Returns true when every member passes ownedResource and false when none does; a group with
     * both kinds throws.
     */
    public final boolean throwableGroup(JSONObject group) throws JSONException {
        // A group must be either entirely throwable or entirely non-throwable.
        JSONArray membersArray = group.getJSONArray("members");
        ArrayList members = CatalogJson.integers(membersArray);
        boolean hasOwned;
        if (members.isEmpty()) {
            hasOwned = false;
        } else {
            Iterator iterator = members.iterator();
            boolean containsOwned = false;
            while (iterator.hasNext()) {
                Number element = (Number) iterator.next();
                int value = element.intValue();
                if (ownedResource(value)) {
                    containsOwned = true;
                    break;
                }
            }
            hasOwned = containsOwned;
        }
        if (hasOwned && !members.isEmpty()) {
            for (Number element : (ArrayList<Number>) members) {
                int value = element.intValue();
                if (!ownedResource(value)) {
                    throw new IllegalArgumentException("Upgrade group mixes throwable and non-throwable resources");
                }
            }
        }
        return hasOwned;
    }
}
