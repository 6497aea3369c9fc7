/*
 * Suspends until one element can be received from the queue's channel, then discards the received
 * value.
 */
package com.github.kr328.clash.servers

class AwaitStatusReceive(private val queue: WardrobeSelectionQueue) {

    suspend fun receive() {
        queue.channel.receive()
    }
}
