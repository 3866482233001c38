/*
 * Polls the server's version endpoint and compares its SHA-256 with a cached hash of the installed
 * APK. When they differ, check downloads the build, verifies it and hands it to PackageInstaller.
 * Each check runs baixar and then instalar, and a flag stops runs from overlapping. The "ppv"
 * preferences hold the installed-hash cache and the last attempted hash with its time. Exceptions
 * are swallowed, so the next check retries.
 */
package com.elrivo.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

object AppUpdater {
    // Intervalo mínimo antes de tentar baixar de novo o mesmo APK (6h).
    private const val REPETIR_MS = 6 * 60 * 60 * 1000L

    // Trava anti-reentrância: evita downloads e sessões do PackageInstaller em paralelo.
    @Volatile private var rodando = false

    fun check(ctx: Context) {
        // The test-and-set runs under the object's lock, so two concurrent callers can't both see
        // false; finally clears it.
        synchronized(this) { if (rodando) return; rodando = true }
        try {
            val r = Api.getUrl(Api.base + "/api/app/version", 20000)
            val j = r.json ?: return
            // A missing JSON body or a non-200 status ends the check before prefs are touched.
            if (r.code != 200) return
            val shaNovo = j.optString("sha256", "").lowercase()
            var url = j.optString("url", "")
            // A hex SHA-256 has exactly 64 chars; anything else aborts.
            if (shaNovo.length != 64 || url.isEmpty()) return
            if (shaNovo == shaInstalado(ctx)) return // já no ar

            // Evita baixar o mesmo APK toda hora se a instalação detectada nunca
            // converge exatamente com o sha registrado.
            val p = ctx.getSharedPreferences("ppv", Context.MODE_PRIVATE)
            // Attempted at t, a check at t+5h returns here, one at t+7h retries.
            if (p.getString("upd_sha", "") == shaNovo &&
                System.currentTimeMillis() - p.getLong("upd_em", 0L) < REPETIR_MS) return
            // Stored before downloading, so a failed download or install still starts the 6h
            // window.
            p.edit().putString("upd_sha", shaNovo).putLong("upd_em", System.currentTimeMillis()).apply()

            // "/x.apk" becomes the base without trailing slashes plus "/x.apk".
            if (!url.startsWith("http")) url = Api.base.trimEnd('/') + url
            val apk = baixar(ctx, url, shaNovo) ?: return
            instalar(ctx, apk)
        } catch (e: Exception) { /* silencioso — tenta na próxima checagem */ }
        finally { rodando = false }
    }

    // Cache por lastUpdateTime: só recalcula quando o pacote de fato mudou.
    private fun shaInstalado(ctx: Context): String {
        // lastUpdateTime changes on each reinstall or update, so it keys the cached hash.
        val marca = ctx.packageManager.getPackageInfo(ctx.packageName, 0).lastUpdateTime.toString()
        val p = ctx.getSharedPreferences("ppv", Context.MODE_PRIVATE)
        if (p.getString("meu_sha_marca", "") == marca) {
            p.getString("meu_sha", null)?.let { return it }
        }
        val s = sha256(File(ctx.applicationInfo.sourceDir))
        p.edit().putString("meu_sha", s).putString("meu_sha_marca", marca).apply()
        return s
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { ins ->
            val buf = ByteArray(65536); var n: Int
            // read returns -1 at end of stream; only the n bytes read are hashed.
            while (ins.read(buf).also { n = it } >= 0) md.update(buf, 0, n)
        }
        // Masking gives two lowercase hex digits per byte, 64 in all, matching the lowercased
        // server value.
        return md.digest().joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

    private fun baixar(ctx: Context, url: String, shaEsperado: String): File? {
        // Fixed name: each download overwrites the previous file.
        val out = File(ctx.cacheDir, "player-update.apk")
        val con = URL(url).openConnection() as HttpURLConnection
        try {
            con.connectTimeout = 20000; con.readTimeout = 180000
            if (con.responseCode != 200) return null
            con.inputStream.use { ins -> FileOutputStream(out).use { ins.copyTo(it, 65536) } }
        } finally { con.disconnect() }
        // Confirma integridade contra o sha256 informado antes de instalar.
        if (!sha256(out).equals(shaEsperado, ignoreCase = true)) { out.delete(); return null }
        return out
    }

    // Instalação via PackageInstaller; o resultado chega no UpdateReceiver.
    private fun instalar(ctx: Context, apk: File) {
        val pi = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(ctx.packageName)
        val sid = pi.createSession(params)
        val session = pi.openSession(sid)
        try {
            // fsync flushes the written bytes before the stream closes and the session commits.
            session.openWrite("player.apk", 0L, apk.length()).use { out ->
                FileInputStream(apk).use { it.copyTo(out) }
                session.fsync(out)
            }
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                // On Android 12+ a mutability flag is mandatory; mutable lets the installer add
                // status extras.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            // Using the session id as request code keeps each session's PendingIntent distinct.
            val pending = PendingIntent.getBroadcast(ctx, sid,
                Intent(ctx, UpdateReceiver::class.java), flags)
            session.commit(pending.intentSender)
        } finally { session.close() }
    }
}
