package com.github.kr328.clash.service

object StatusProvider {
    @Volatile
    var currentProfile: String? = null
}
