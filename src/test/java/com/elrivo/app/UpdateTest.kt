/*
 * Tests the self-update path against a local TestServer: AppUpdater reads /api/app/version,
 * fetches the APK unless the offered SHA-256 is the installed one's, and keeps it only when its
 * hash matches. The tests expect a matching APK to end in one PackageInstaller session and a
 * broadcast to UpdateReceiver. The offer helper counts APK downloads, which tells the tests
 * whether a download happened.
 */
package com.elrivo.app

import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Lower-case hex, two digits per byte, so a digest gives 64 characters, the same length as the
     * wrong hash "ab".repeat(32).
     */
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    /**
     * The returned closure reads a counter local to this call, so each offer counts only fetches
     * through its own handler.
     */
    private fun TestServer.offer(sha: String, apk: ByteArray): () -> Int {
        var downloads = 0
        route("/api/app/version") { 200 to """{"sha256":"$sha","url":"/app.apk"}""" }
        bytes("/app.apk") { downloads++; 200 to apk }
        return { downloads }
    }

    @Test fun bootInstallsAnApkWhoseHashMatches() = TestServer().use { s ->
        val apk = "novo apk".toByteArray()
        s.offer(sha(apk), apk)
        launch(s)
        // The broadcast to UpdateReceiver marks the install as committed; then exactly one session
        // must exist, for this package.
        waitFor { shadowOf(app).broadcastIntents.any { it.component?.className == UpdateReceiver::class.java.name } }
        assertEquals("com.elrivo.app", app.packageManager.packageInstaller.allSessions.single().appPackageName)
    }

    @Test fun wrongHashOrTheInstalledApkInstallsNothing() = TestServer().use { s ->
        Api.base = s.url
        // Api.base is set by hand because check is called directly; the offered hash does not
        // match "outro apk", so one download happens and no file is left in the cache.
        val downloads = s.offer("ab".repeat(32), "outro apk".toByteArray())
        AppUpdater.check(app)
        assertEquals(1, downloads())
        assertFalse(File(app.cacheDir, "player-update.apk").exists())

        // The offered hash is now the digest of the APK this app runs from, so check must stop
        // before downloading: the one-byte body is never fetched and no session opens.
        val same = s.offer(sha(File(app.applicationInfo.sourceDir).readBytes()), ByteArray(1))
        AppUpdater.check(app)
        assertEquals(0, same())
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test fun receiverOpensTheConfirmationTheInstallerAsksFor() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // STATUS_SUCCESS carries a confirmation intent too but must start nothing; only
        // STATUS_PENDING_USER_ACTION starts it, with FLAG_ACTIVITY_NEW_TASK, which a start from a
        // non-activity context needs.
        UpdateReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        assertNull(shadowOf(app).nextStartedActivity)
        UpdateReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
