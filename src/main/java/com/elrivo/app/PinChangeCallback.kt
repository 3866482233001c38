/*
 * Saves a four-digit PIN under "pin" in the "ppv" preferences and clears adultUnlocked. Input such
 * as "123" only shows a toast.
 */
package com.elrivo.app

import android.content.Context

class PinChangeCallback(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(s: String) {
        if (!s.matches(Regex("^\\d{4}$"))) {
            activity.toast("Use 4 números"); return
        }
        activity.getSharedPreferences("ppv", Context.MODE_PRIVATE).edit().putString("pin", s).apply()
        activity.adultUnlocked = false
        activity.toast("Senha alterada")
    }
}
