/*
 * Serves panel catalogs and writes files atomically. panel takes an override from
 * engine.panelCatalogs in the optional config, or else reads the packaged asset through packaged.
 * For wardrobe.json it instead validates the packaged throwable catalogs with
 * LocalThrowableCatalogs and rebuilds the panel so its throwable rows come from the packaged copy.
 * atomic writes bytes to a sibling .tmp file and renames it over the target.
 */
package com.github.kr328.clash.common.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ManagedRuleBundle {

    public static void atomic(File file, byte[] bytes) throws IOException {
        File directory = file.getParentFile();
        // mkdirs returns false when the directory already exists, so isDirectory separates that
        // case from a real failure; a file with no parent fails here too.
        if (directory == null || !directory.mkdirs() && !directory.isDirectory()) {
            throw new IllegalStateException("Check failed.");
        }

        // The temp file sits beside the target, so the rename stays within one directory.
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        FileOutputStream out = new FileOutputStream(temp);

        try {
            out.write(bytes);
        } catch (Throwable throwable) {
            try {
                throw throwable;
            } finally {
                CloseableKt.closeFinally(out, throwable);
            }
        }

        // Reached only after a successful write; the stream is closed before any rename is tried.
        CloseableKt.closeFinally(out, null);

        // The rename replaces the old file in one step, so the stored config is never missing. Only
        // where it can't is the old file deleted and the rename tried again; if either step fails,
        // the .tmp file is left behind and an IllegalStateException is thrown.
        if (temp.renameTo(file)) {
            return;
        }
        if (file.exists() && !file.delete()) {
            throw new IllegalStateException("配置文件旧版本清理失败");
        }
        if (!temp.renameTo(file)) {
            throw new IllegalStateException("配置文件提交失败");
        }
    }

    /**
     * Non-wardrobe names return the override object itself or a freshly parsed asset. For
     * wardrobe.json: given an override with rows for A (not owned) and B (owned), the result is A
     * followed by the packaged rows for every local id, so B's override row is dropped.
     */
    public static JSONObject panel(Context context, JSONObject optional, String name) throws IOException, JSONException {
        JSONObject engine = optional != null ? optional.optJSONObject("engine") : null;
        JSONObject panelCatalogs = engine != null ? engine.optJSONObject("panelCatalogs") : null;
        JSONObject articleCatalog = panelCatalogs != null ? panelCatalogs.optJSONObject(name) : null;

        if (!name.equals("wardrobe.json")) {
            if (articleCatalog == null) {
                articleCatalog = packaged(context, name);
            }
            return articleCatalog;
        }

        JSONObject warehouse = packaged(context, "fwq/warehouse-catalog.json");
        JSONObject ornament = packaged(context, "fwq/ornament-catalog.json");
        JSONObject effect = packaged(context, "fwq/weapon-upgrade-effects.json");
        // Construction runs every catalog consistency check, so an inconsistent packaged asset
        // throws before any panel is returned.
        LocalThrowableCatalogs localThrowableCatalogs = new LocalThrowableCatalogs(warehouse, ornament, effect);

        // Throwable rows always come from the packaged panel; the rest from the override if present.
        JSONObject packagedPanel = CatalogJson.copy(packaged(context, name));
        Iterable rows = CatalogJson.rows(packagedPanel, LocalThrowableCatalogs.PANEL_COLUMNS);
        Collection ownedPanelRows = new ArrayList();
        for (Object row : rows) {
            if (localThrowableCatalogs.localIds.contains(CatalogJson.positiveInt(((JSONArray) row).get(0)))) {
                ownedPanelRows.add(row);
            }
        }
        // The number of packaged panel rows matched by id must equal the number of local ids.
        if (ownedPanelRows.size() != localThrowableCatalogs.localIds.size()) {
            throw new IllegalArgumentException("Packaged throwable panel rows are missing");
        }
        
        JSONObject remotePanel = articleCatalog != null ? articleCatalog : packagedPanel;
        JSONObject panel = CatalogJson.copy(remotePanel);
        
        Iterable panelRows = CatalogJson.rows(panel, LocalThrowableCatalogs.PANEL_COLUMNS);
        Collection nonThrowablePanelRows = new ArrayList();
        for (Object row : panelRows) {
            // ownedResource also matches by thousands prefix, so override rows are dropped more
            // widely than packaged rows are kept by the localIds test above.
            if (!localThrowableCatalogs.ownedResource(CatalogJson.positiveInt(((JSONArray) row).get(0)))) {
                nonThrowablePanelRows.add(row);
            }
        }
        List mergedRows = CollectionsKt.plus(nonThrowablePanelRows, ownedPanelRows);
        panel.put("items", CatalogJson.array(mergedRows));
        // count is rewritten only when the panel already has it, keeping it equal to the merged
        // row total.
        if (panel.has("count")) {
            panel.put("count", mergedRows.size());
        }
        return panel;
    }

    /**
     * Reads the whole asset as UTF-8 and closes the reader before parsing the text; on failure the
     * reader is closed with that error attached before it is rethrown.
     */
    public static final JSONObject packaged(Context context, String name) throws IOException, JSONException {
        InputStream stream = context.getAssets().open(name);
        InputStreamReader reader = new InputStreamReader(stream, Charsets.UTF_8);
        BufferedReader buffered = new BufferedReader(reader, 8192);
        try {
            String text = TextStreamsKt.readText(buffered);
            CloseableKt.closeFinally(buffered, null);
            return new JSONObject(text);
        } catch (Throwable throwable) {
            try {
                throw throwable;
            } finally {
                CloseableKt.closeFinally(buffered, throwable);
            }
        }
    }
}
