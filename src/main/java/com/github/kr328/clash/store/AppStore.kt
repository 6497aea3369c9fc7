package com.github.kr328.clash.store

import android.app.Application
import android.content.Context

class AppStore(application: Application) {
    private val preferences =
        application.getSharedPreferences("app", Context.MODE_PRIVATE)

    /**
     * Reads 0 until a value is stored, and only this class can assign it.
     */
    var updatedAt: Long by preferences.long("updated_at", default = 0L)
        private set

    // Called once an update of all profiles has run.
    fun markUpdated() {
        updatedAt = System.currentTimeMillis()
    }
}
