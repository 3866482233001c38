/*
 * Runs MainActivity once for a look rather than a check: nothing is asserted, and after about four
 * seconds of wall time the screen's texts and a picture of the decor view are written out.
 */
package com.elrivo.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (see README): MainActivity under Robolectric against the backend at -Dbase, the screen's
 * texts printed and a screenshot in target/start.png. Surefire's default patterns leave it out of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class Start {
    @Test fun run() {
        Api.base = System.getProperty("base", "http://127.0.0.1:8090")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 4000
        // Robolectric's main looper is paused, so posted work runs only when it is idled; idling
        // every 50 ms until the deadline lets late work reach the screen.
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        println("---- screen ----\n" + a.texts().joinToString("\n") + "\n----------------")
        val root = a.window.decorView
        // NATIVE graphics mode makes draw() paint real pixels into this bitmap.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
    }
}
