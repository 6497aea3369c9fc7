package com.github.kr328.clash.store

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

private fun <T> SharedPreferences.delegate(read: SharedPreferences.() -> T, write: SharedPreferences.Editor.(T) -> Unit) =
    object : ReadWriteProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = read()
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = edit().apply { write(value) }.apply()
    }

fun SharedPreferences.long(key: String, default: Long) = delegate({ getLong(key, default) }, { putLong(key, it) })
fun SharedPreferences.boolean(key: String, default: Boolean) = delegate({ getBoolean(key, default) }, { putBoolean(key, it) })
fun SharedPreferences.string(key: String, default: String) = delegate({ getString(key, default) ?: default }, { putString(key, it) })
