/*
 * Loads the active profile into the native core and reports load failures as module events. When
 * the service is a TunService, it instead starts a local packet engine, loads that engine's
 * profile directory, and then polls the engine for errors until it is cancelled or fails. In every
 * other case, run loops on a select over profile-changed broadcasts and a conflated reload
 * channel. On each pass it reloads the stored active profile, reapplies the saved proxy selections
 * and broadcasts ACTION_PROFILE_LOADED. Both paths complete initialLoad after a successful load.
 */
package com.github.kr328.clash.service.clash.module

import android.app.Service
import android.content.Intent
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.common.log.Log
import com.github.kr328.clash.core.bridge.Bridge
import com.github.kr328.clash.core.fwq.NativePackets
import com.github.kr328.clash.service.StatusProvider
import com.github.kr328.clash.service.TunService
import com.github.kr328.clash.service.data.Database
import com.github.kr328.clash.service.data.ImportedDao
import com.github.kr328.clash.service.store.ServiceStore
import com.github.kr328.clash.service.util.LocalPacketEngine
import com.github.kr328.clash.service.util.importedDir
import com.github.kr328.clash.service.util.sendBroadcastSelf
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import java.util.UUID

class ConfigurationModule(service: Service) : Module<ConfigurationModule.LoadException>(service) {
    class LoadException(message: String) : Exception(message)

    private val store = ServiceStore(service)
    /**
     * Conflated, so repeated reload requests collapse into one pending signal; a received value
     * yields null as the changed UUID, which forces a reload.
     */
    private val reload = Channel<Unit>(Channel.CONFLATED)
    /**
     * Completed after a successful load; calls to complete after the first one have no effect.
     */
    private val initialLoad = CompletableDeferred<Unit>()

    override suspend fun run() {
        if (service is TunService) {
            runLocal()
            return
        }

        val profileChanged = receiveBroadcast {
            addAction(Intents.ACTION_PROFILE_CHANGED)
        }

        /**
         * Queues one reload so the first loop pass loads the active profile without waiting for a
         * broadcast.
         */
        reload.trySend(Unit)

        var active: UUID? = null
        while (true) {
            val changed = select<UUID?> {
                profileChanged.onReceive {
                    it.getStringExtra("uuid")?.let(UUID::fromString)
                }
                reload.onReceive {
                    null
                }
            }

            try {
                val uuid = store.activeProfile ?: throw NullPointerException("No profile selected")

                // Reloads when the stored profile differs from the loaded one, on a reload
                // request, or when the broadcast names the loaded profile. Example: with A active
                // and stored, a broadcast for B skips the reload.
                if (uuid != active || changed == null || changed == active) {
                    val imported =
                        ImportedDao().queryByUUID(uuid) ?: throw NullPointerException("No profile selected")

                    Bridge.nativeSetAgeSecretKey(imported.ageSecretKey?.takeIf(String::isNotBlank))
                    val file = service.importedDir.resolve(imported.uuid.toString())
                    val completable = CompletableDeferred<Unit>()

                    Bridge.nativeLoad(completable, file.absolutePath)

                    // Suspends until the native side completes the deferred; active is updated
                    // only after every later step succeeds.
                    completable.await()

                    val selections = Database.database.openSelectionProxyDao().querySelections(imported.uuid)
                    // Selections the core rejects are deleted from the database, so they are not
                    // retried on the next load.
                    val unpatched = selections.filterNot {
                        Bridge.nativePatchSelector(it.proxy, it.selected)
                    }
                    Database.database
                        .openSelectionProxyDao()
                        .deleteSelections(imported.uuid, unpatched.map { it.proxy })

                    StatusProvider.currentProfile = imported.name
                    service.sendBroadcastSelf(Intent(Intents.ACTION_PROFILE_LOADED).putExtra("uuid", uuid.toString()))

                    initialLoad.complete(Unit)
                    Log.d("Profile ${imported.name} loaded")

                    active = uuid
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                enqueueEvent(LoadException(e.message ?: "Unknown"))
                // Any failure stops the loop after queuing the event, so no later broadcasts are
                // handled.
                break
            }
        }
    }

    private suspend fun runLocal() {
        val packetEngine = LocalPacketEngine(service)
        try {
            withContext(Dispatchers.IO) {
                packetEngine.start()
            }

            // Clears any key set by an earlier profile load before loading the engine's directory.
            Bridge.nativeSetAgeSecretKey(null)
            val completable = CompletableDeferred<Unit>()

            Bridge.nativeLoad(completable, packetEngine.profileDirectory.absolutePath)

            completable.await()

            // Checks the engine once after loading, before the profile is announced as loaded.
            NativePackets.error(packetEngine.handle)?.let {
                error("本地封包引擎异常：$it")
            }

            StatusProvider.currentProfile = "示例频道@example"
            service.sendBroadcastSelf(
                Intent(Intents.ACTION_PROFILE_LOADED).putExtra("uuid", UUID(0L, 1L).toString())
            )

            initialLoad.complete(Unit)

            // Poll the native engine every second until it reports a failure
            while (true) {
                delay(1000L)
                val failure = NativePackets.error(packetEngine.handle)
                if (failure != null) {
                    error("本地封包引擎异常：$failure")
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Normal cancellation is rethrown above; only real failures become events, with a
            // fallback message when none is set.
            enqueueEvent(LoadException(e.message ?: "本地封包引擎启动失败"))
        } finally {
            // NonCancellable lets close run even after cancellation, so the engine is released on
            // every exit path.
            withContext(NonCancellable + Dispatchers.IO) {
                packetEngine.close()
            }
        }
    }
}
