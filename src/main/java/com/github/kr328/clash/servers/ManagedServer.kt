/*
 * Describes a fixed local SOCKS5 endpoint through constant getters, exposing only display text,
 * equality and a debug string.
 */
package com.github.kr328.clash.servers

class ManagedServer {
    private val id: String
        get() = "local-native"

    private val name: String
        get() = "手机本地处理"

    private val host: String
        get() = "127.0.0.1"

    private val port: Int
        get() = 17897

    private val type: String
        get() = "socks5"

    private val description: String
        get() = "随 VPN 启停 · TCP/UDP 与封包编解码由 C++ 处理"

    /**
     * Blank parts are dropped, so a blank description leaves only the name, with no trailing
     * newline.
     */
    val displayText: String
        get() = listOf(name, description).filter { it.isNotBlank() }.joinToString("\n")

    // The server has no per-instance state, so every instance is equal.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is ManagedServer
    }

    /**
     * A constant hash matches equals, which treats every instance as equal.
     */
    override fun hashCode(): Int = 1849503166

    override fun toString(): String =
        "ManagedServer(id=$id, name=$name, host=$host, port=$port, type=$type, description=$description)"
}
