/*
 * Tests the PIN dialogs. Adult categories stay empty until the right PIN is given. Changing the
 * PIN needs the current one, accepts only four digits and locks adult content again.
 */
package com.elrivo.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PinTest {
    /**
     * Checks the latest dialog's title, types the PIN and presses OK. It then idles the main
     * looper so the callback and its toast run.
     */
    private fun answer(title: String, pin: String) {
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(title, shadowOf(d).title)
        views(d.window!!.decorView).filterIsInstance<EditText>().single().setText(pin)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun adultCategoryOpensOnlyWithThePin() = TestServer().use { s ->
        s.route("/list.m3u") { 200 to "#EXTINF:-1 group-title=\"Adultos +18\",Noite\nhttp://tv/x.ts\n" +
            "#EXTINF:-1 group-title=\"Abertos\",Dia\nhttp://tv/y.ts\n" }
        val a = launch(s, """{"m3u_url":"${s.url}/list.m3u"}""")
        a.click("Canais")
        waitFor { a.stack.last() == MainActivity.Scr.GRID }
        // "Adultos +18" comes first in the list, so it starts selected and the grid shows nothing.
        assertEquals(emptyList<Item>(), a.gridAdapter!!.data)
        a.click("Adultos +18")
        // 1111 is wrong against the default 0000.
        answer("Senha", "1111")
        assertEquals("Senha incorreta", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Item>(), a.gridAdapter!!.data)
        a.click("Adultos +18")
        answer("Senha", "0000")
        assertEquals(listOf("Noite"), a.gridAdapter!!.data.map { it.titulo })
    }

    @Test fun newPinMustBeFourDigitsAndLocksAgain() = TestServer().use { s ->
        val a = launch(s, "{}")
        // Unlocked here so the test can see the PIN change lock it again.
        a.adultUnlocked = true
        // The new PIN must be exactly four digits.
        a.click("Senha"); answer("Senha", "0000"); answer("Nova senha", "12ab")
        assertEquals("Use 4 números", ShadowToast.getTextOfLatestToast())
        a.click("Senha"); answer("Senha", "0000"); answer("Nova senha", "4321")
        assertEquals("Senha alterada", ShadowToast.getTextOfLatestToast())
        assertFalse(a.adultUnlocked)
        // After the change, the old PIN is refused.
        a.click("Senha"); answer("Senha", "0000")
        assertEquals("Senha incorreta", ShadowToast.getTextOfLatestToast())
        a.click("Senha"); answer("Senha", "4321")
        answer("Nova senha", "5555")
        assertEquals("5555", a.getSharedPreferences("ppv", 0).getString("pin", null))
    }
}
