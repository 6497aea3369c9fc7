package com.github.kr328.clash.design

import android.content.Context
import android.view.View
import com.github.kr328.clash.design.ui.Surface
import kotlinx.coroutines.channels.Channel

// A screen's views; what the user asks for arrives in requests, which the activity acts on.
abstract class Design<R>(@JvmField val context: Context) {
    abstract val root: View

    @JvmField
    val surface = Surface()

    @JvmField
    val requests = Channel<R>(Channel.UNLIMITED)
}
