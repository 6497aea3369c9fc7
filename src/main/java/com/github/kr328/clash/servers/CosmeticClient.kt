package com.github.kr328.clash.servers

import com.github.kr328.clash.core.fwq.NativePackets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Hands the panel's requests to the engine, one at a time.
class CosmeticClient(service: WardrobeOverlayService) {
    private val queue = WardrobeSelectionQueue()

    suspend fun request(payload: JSONObject): JSONObject = queue.run { withContext(Dispatchers.IO) { JSONObject(NativePackets.control(payload.toString())) } }
}

// A single token in channel: whoever holds it may talk to the engine.
class WardrobeSelectionQueue {
    val channel = Channel<Unit>(1).apply { trySend(Unit) }

    suspend fun <T> run(block: suspend () -> T): T {
        AwaitStatusReceive(this).receive()
        try { return block() } finally { channel.trySend(Unit) }
    }
}
