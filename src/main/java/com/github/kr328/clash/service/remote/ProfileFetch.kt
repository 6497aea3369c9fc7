package com.github.kr328.clash.service.remote

import android.content.Context
import android.os.IBinder
import com.github.kr328.clash.core.model.FetchStatus
import com.github.kr328.clash.service.data.Imported
import com.github.kr328.clash.service.util.importedDir
import java.net.URL
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Downloads each profile into importedDir/<uuid>/config.yaml, reporting every step to the observer's binder.
// A failed address is reported and skipped; the others are still fetched. Returns the failures.
suspend fun Context.fetchProfiles(profiles: List<Imported>, observer: IBinder): Map<UUID, String> =
    withContext(Dispatchers.IO) {
        val failures = mutableMapOf<UUID, String>()
        profiles.forEachIndexed { index, profile ->
            observer.sendFetchStatus(
                FetchStatus(FetchStatus.Action.FetchConfiguration, listOf(profile.name), index + 1, profiles.size)
            )
            try {
                val connection = URL(profile.url).openConnection().apply { connectTimeout = 10000; readTimeout = 10000 }
                val bytes = connection.getInputStream().use { it.readBytes() }
                importedDir.resolve(profile.uuid.toString()).apply { mkdirs() }.resolve("config.yaml").writeBytes(bytes)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                val message = e.message ?: e.javaClass.simpleName
                failures[profile.uuid] = message
                observer.sendFetchStatus(
                    FetchStatus(FetchStatus.Action.Failed, listOf(profile.name, message), index + 1, profiles.size)
                )
            }
        }
        failures
    }
