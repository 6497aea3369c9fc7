/*
 * Checks two rules of LocalPacketEngine's profile output on a PlainService context. A cached
 * remote rule bundle reaches config.yaml only when the metadata's second line holds the body's
 * SHA-256. device-scope.json comes out identical across separate engine starts.
 */
package com.github.kr328.clash.service

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.github.kr328.clash.service.util.LocalPacketEngine
import com.github.kr328.clash.service.util.RemoteRuleSync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val engine = LocalPacketEngine(Robolectric.buildService(PlainService::class.java).create().get())

    // Starts and closes the engine once, returning the written profile file.
    private fun run(name: String): String {
        engine.start()
        engine.close()
        return engine.profileDirectory.resolve(name).readText()
    }

    @Test
    fun cachedBundleIsUsedOnlyWhenItsShaMatches() {
        val sync = RemoteRuleSync(app)
        val body = """{"schema":2,"rules":["DOMAIN,cached.example,DIRECT","MATCH,LOCAL-NATIVE"]}""".toByteArray()
        sync.directory.mkdirs()
        sync.cache.writeBytes(body)
        sync.metadata.writeText("1\n" + "0".repeat(64) + "\n")
        assertFalse(run("config.yaml").contains("cached.example"))
        // Writing the body's real SHA-256 makes the same cache accepted, so its DOMAIN rule
        // appears in the generated config.
        sync.metadata.writeText("1\n" + RemoteRuleSync.sha256(body) + "\n")
        assertTrue(run("config.yaml").contains("cached.example"))
    }

    @Test
    fun deviceScopeStaysStableAcrossEngineStarts() {
        val first = run("device-scope.json")
        // Both runs use the same engine object, so this compares two start/close cycles of one
        // instance.
        assertEquals(first, run("device-scope.json"))
    }
}
