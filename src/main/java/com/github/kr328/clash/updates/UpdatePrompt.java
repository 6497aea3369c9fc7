/*
 * Shows an update dialog that cannot be dismissed and sends the user to the update address in a
 * browser. show builds the dialog from the UpdateConfig version, notes and address, then swaps in
 * its own positive-button listener, which calls openAddress. openAddress launches a browsable VIEW
 * intent and turns a failed launch into a toast.
 */
package com.github.kr328.clash.updates;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class UpdatePrompt {
    public static final UpdatePrompt INSTANCE = new UpdatePrompt();

    private UpdatePrompt() {
    }

    public final AlertDialog show(final Activity activity, final UpdateConfig config, String currentVersion) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity, 0).setTitle("发现新版本 " + config.getVersion());
        builder.setMessage("当前版本：" + currentVersion + "\n\n更新内容\n" + config.getNotes());
        // With no cancel and no outside-touch dismissal, the dialog stays until the caller
        // dismisses the returned instance.
        builder.setCancelable(false);
        // The listener is left null here because the button can only be fetched after show, where
        // the real handler is attached.
        builder.setPositiveButton("更新", null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Replaces the default click handling so the dialog stays open after opening the browser
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                UpdatePrompt.openAddress(config, activity);
            }
        });
        return dialog;
    }

    private static void openAddress(UpdateConfig config, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.getAddress()));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // NEW_TASK lets the browser open in its own task instead of on top of this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException unused) {
            Toast.makeText(activity, "未找到系统浏览器，请先安装或启用浏览器", Toast.LENGTH_LONG).show();
        } catch (SecurityException unused) {
            Toast.makeText(activity, "系统无法打开更新地址，请检查浏览器设置", Toast.LENGTH_LONG).show();
        }
    }
}
