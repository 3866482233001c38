/*
 * Tests the periodic device recheck during playback. A server error keeps the player and polls
 * again. A 200 with an inactive status stops playback and returns to activation.
 */
package com.elrivo.app

import android.os.Looper
import android.widget.VideoView
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecheckTest {
    @Test fun inactiveStatusStopsThePlayerAndAsksForActivation() = TestServer().use { s ->
        val a = launch(s, "{}")
        var reply = 500 to """{"status":"blocked"}"""
        var hellos = 0
        // Replaces launch's hello route, so only calls from here on are counted. reply is read on
        // each request and can change during the test.
        s.route("/api/device/hello") { hellos++; reply }
        // Starts playback directly, without going through a grid.
        a.playFull(listOf(Item("1", "Um", "", "G", "http://tv/1.ts", null)), 0, false)
        val video = views(a.window.decorView).filterIsInstance<VideoView>().single()
        assertTrue(video.isPlaying)

        // onResume checks at once when the last check is old; a 500 keeps the screen and polls again
        a.lastCheck = 0
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a)
        waitFor { hellos == 1 }
        assertEquals(MainActivity.Scr.PLAYER, a.stack.last())

        reply = 200 to """{"status":"blocked","message":"Bloqueado"}"""
        waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(a.RECHECK_MS)) // the repost may still be on its way
            a.stack == listOf(MainActivity.Scr.ACTIVATE) && "Bloqueado" in a.texts()
        }
        // Returning to activation stopped playback.
        assertFalse(video.isPlaying)
        assertEquals(3, hellos) // the recheck, then boot's own check
    }
}
