/*
 * Reads the update config bytes on the IO dispatcher, rejects empty or oversized data, and decodes
 * the rest as UTF-8 into an UpdateConfig, giving null on any rejection.
 */
package com.github.kr328.clash.updates

import com.github.kr328.clash.core.fwq.NativePackets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal object RemoteUpdateChecker {
    suspend fun fetch(): UpdateConfig? = fetchFrom {
        NativePackets.fetchUpdateConfig()
    }

    internal suspend fun fetchFrom(fetchBytes: () -> ByteArray?): UpdateConfig? =
        withContext(Dispatchers.IO) {
            val bytes = fetchBytes()
            // Throws if the coroutine was cancelled during the blocking fetch, so nothing is
            // parsed after cancellation.
            ensureActive()

            if (bytes == null || bytes.isEmpty() || bytes.size > UpdateConfig.MAX_CONFIG_BYTES) {
                return@withContext null
            }

            UpdateConfig.parse(bytes.toString(Charsets.UTF_8))
        }
}
