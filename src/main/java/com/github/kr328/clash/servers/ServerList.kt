package com.github.kr328.clash.servers

data class ServerList(val servers: List<ManagedServer>, val announcement: Announcement)

data class Announcement(val content: String)
