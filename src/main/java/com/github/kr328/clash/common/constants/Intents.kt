package com.github.kr328.clash.common.constants

object Intents {
    const val ACTION_CLASH_REQUEST_STOP = "com.lmwd.nt.intent.action.CLASH_REQUEST_STOP"
    const val ACTION_PROFILE_CHANGED = "com.lmwd.nt.intent.action.PROFILE_CHANGED"
    const val ACTION_PROFILE_LOADED = "com.lmwd.nt.intent.action.PROFILE_LOADED"
    const val ACTION_PRESENTATION_CHANGED = "com.lmwd.nt.intent.action.PRESENTATION_CHANGED"
}
