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
    public static final UpdatePrompt INSTANCE;

    static {
        UpdatePrompt updatePrompt = new UpdatePrompt();
        INSTANCE = updatePrompt;
    }

    private UpdatePrompt() {
    }

    /**
     * Back presses and outside taps cannot dismiss this dialog, so the update button is the only
     * way out.
     */
    public final AlertDialog show(final Activity activity, final UpdateConfig config, String currentVersion) {
        MaterialAlertDialogBuilder setTitle = new MaterialAlertDialogBuilder(activity, 0).setTitle((CharSequence) "发现新版本 " + config.getVersion());
        setTitle.setMessage((CharSequence) ("当前版本：" + currentVersion + "\n\n更新内容\n" + config.getNotes()));
        setTitle.setCancelable(false);
        // The listener starts as null. The real handler is attached after show(), because
        // getButton only returns the button once the dialog exists.
        setTitle.setPositiveButton("更新", (DialogInterface.OnClickListener) null);
        AlertDialog create = setTitle.create();
        create.setCanceledOnTouchOutside(false);
        create.show();
        // Replaces the default click handling so the dialog stays open after opening the browser
        create.getButton(-1).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View it) {
                UpdatePrompt.show$lambda$1(config, activity, it);
            }
        });
        return create;
    }

    /**
     * Opens the update address in a browser. If that fails, a long toast is shown instead of a
     * crash, and the dialog stays open so the user can try again.
     */
    private static final void show$lambda$1(UpdateConfig config, Activity activity, View view) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(config.getAddress()));
        intent.addCategory("android.intent.category.BROWSABLE");
        intent.addFlags(872415232);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException unused) {
            Toast.makeText(activity, "未找到系统浏览器，请先安装或启用浏览器", 1).show();
        } catch (SecurityException unused2) {
            Toast.makeText(activity, "系统无法打开更新地址，请检查浏览器设置", 1).show();
        }
    }
}
