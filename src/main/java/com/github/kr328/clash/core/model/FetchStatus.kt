package com.github.kr328.clash.core.model

import kotlinx.serialization.Serializable

// One step of a profile fetch: args holds the profile name (and the failure for Failed), progress of max.
@Serializable
data class FetchStatus(val action: Action, val args: List<String>, val progress: Int, val max: Int) {
    enum class Action { FetchConfiguration, Failed }
}
