package com.github.kr328.clash.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JSON helpers for the packaged catalogs. */
public final class CatalogJson {

    public static JSONObject copy(JSONObject obj) throws JSONException {
        return new JSONObject(obj.toString());
    }

    /** The "items" rows of a catalog whose "columns" are exactly the given ones, each row as wide. */
    public static ArrayList<JSONArray> rows(JSONObject obj, List<String> columns) throws JSONException {
        JSONArray declared = obj.getJSONArray("columns");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < declared.length(); i++) names.add(declared.getString(i));
        if (!names.equals(columns)) throw new IllegalArgumentException("Unexpected catalog columns: " + names);
        JSONArray items = obj.getJSONArray("items");
        ArrayList<JSONArray> rows = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONArray row = items.getJSONArray(i);
            if (row.length() != columns.size()) throw new IllegalArgumentException("Catalog row " + i + " has " + row.length() + " cells");
            rows.add(row);
        }
        return rows;
    }

    public static int positiveInt(Object value) {
        if ((value instanceof Integer || value instanceof Long)) {
            long v = ((Number) value).longValue();
            if (v > 0 && v <= Integer.MAX_VALUE) return (int) v;
        }
        throw new IllegalArgumentException("Not a positive id: " + value);
    }

    public static ArrayList<Integer> integers(JSONArray array) throws JSONException {
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(positiveInt(array.get(i)));
        return list;
    }

    public static List<String> keys(JSONObject obj) {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = obj.keys(); it.hasNext(); ) keys.add(it.next());
        Collections.sort(keys);
        return keys;
    }

    public static int positiveKey(String key) {
        try {
            int v = Integer.parseInt(key);
            if (v > 0 && String.valueOf(v).equals(key)) return v;
        } catch (NumberFormatException ignored) {
        }
        throw new IllegalArgumentException("Not a positive id key: " + key);
    }

    public static JSONArray array(List<?> list) {
        return new JSONArray(list);
    }
}
