/*
 * Polls the server for the device status while HOME is first in the stack, and stops the player
 * and reboots on any status other than active.
 */
package com.elrivo.app

class RecheckLoopRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        activity.main.removeCallbacks(this)
        // Leaving home ends the loop without rescheduling.
        if (activity.stack.firstOrNull() != MainActivity.Scr.HOME) return
        activity.lastCheck = System.currentTimeMillis()
        // If the executor rejects the task, the check is rescheduled.
        try {
            activity.statusIo.execute {
                val res = try {
                    Api.hello(activity.deviceId, activity.deviceKey, activity.versionName())
                } catch (_: Exception) { null }
                // A failed call, a non-2xx reply or a missing status gives null, which only
                // reschedules.
                val st = res?.takeIf { it.code in 200..299 }?.json?.optString("status")
                activity.main.post {
                    if (st != null && st != "active") { activity.stopPlayer(); activity.boot() }
                    else activity.main.postDelayed(this, activity.RECHECK_MS)
                }
            }
        } catch (_: Exception) { activity.main.postDelayed(this, activity.RECHECK_MS) }
    }
}
