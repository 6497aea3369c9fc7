package com.github.kr328.clash.service.util

import android.content.Context
import android.content.Intent
import java.io.File

fun Context.sendBroadcastSelf(intent: Intent) {
    sendBroadcast(intent.setPackage(packageName))
}

val Context.importedDir: File
    get() = filesDir.resolve("imported")
