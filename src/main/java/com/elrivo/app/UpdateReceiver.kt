/*
 * Reacts to install status broadcasts by starting the confirmation screen when the system needs
 * the user's approval; every other status is ignored.
 */
package com.elrivo.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** Resultado da sessão do PackageInstaller aberta pelo AppUpdater. */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1) != PackageInstaller.STATUS_PENDING_USER_ACTION) return
        // O sistema pede a confirmação do usuário: abre a tela que o status traz.
        @Suppress("DEPRECATION")
        val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
        // NEW_TASK is needed to start an activity from a receiver's context, which is not an
        // Activity.
        ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
