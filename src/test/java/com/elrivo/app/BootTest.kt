/*
 * Robolectric tests of the startup check against a local TestServer. A refused device stays on
 * activation, shows the backend's message and retries with the same id; an active device lands on
 * home.
 */
package com.elrivo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BootTest {
    @Test fun refusedDeviceShowsActivationAndRetries() = TestServer().use { s ->
        val seen = ArrayList<Map<String, String>>()
        Api.base = s.url
        // Records each hello query so the id, key and version that were sent can be checked.
        s.route("/api/device/hello") { seen.add(it); 403 to """{"status":"blocked","message":"Aparelho bloqueado"}""" }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { "Aparelho bloqueado" in a.texts() }
        // 8 and 16 random bytes give 16 and 32 hex digits.
        assertTrue(a.deviceId.matches(Regex("[0-9A-F]{16}")))
        assertTrue(a.deviceKey.matches(Regex("[0-9A-F]{32}")))
        assertTrue(a.texts().containsAll(listOf("ID: ${a.deviceId}", "Chave: ${a.deviceKey}")))
        // The version sent is the app's versionName, which the test build reports as 1.0.
        assertEquals(listOf(a.deviceId, a.deviceKey, "1.0"), seen[0].let { listOf(it["device_id"], it["device_key"], it["version"]) })
        a.click("Tentar novamente")
        // The retry sends a second hello, and root leaves only ACTIVATE on the stack.
        waitFor { seen.size == 2 && a.stack == listOf(MainActivity.Scr.ACTIVATE) }
        assertEquals(a.deviceId, seen[1]["device_id"])
    }

    @Test fun activeDeviceShowsHome() = TestServer().use { s ->
        Api.base = s.url
        s.route("/api/device/hello") { 200 to """{"status":"active"}""" }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { a.stack == listOf(MainActivity.Scr.HOME) }
        assertTrue(a.texts().containsAll(listOf("Canais", "Filmes", "Séries", "Senha")))
    }
}
