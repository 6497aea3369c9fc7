package com.github.kr328.clash.common.log

object Log {
    private const val TAG = "LocalNative"

    fun d(message: String) = android.util.Log.d(TAG, message)
    fun w(message: String, throwable: Throwable? = null) = android.util.Log.w(TAG, message, throwable)
}
