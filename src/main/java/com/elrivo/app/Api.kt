/*
 * Talks to the device backend over HttpURLConnection. hello and episodes build their URLs from
 * base and go through getUrl, which returns the status code together with any JSON body. getText
 * returns a plain body, but only for 2xx answers. parseTemporadas turns an episodes answer into
 * seasons and skips malformed entries. Every call blocks the thread that makes it.
 */
package com.elrivo.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** Backend do aparelho (checagem, episódios, versão) e leitura simples de HTTP. */
object Api {
    /** Endereço do backend; o start e os testes apontam-no para esta máquina. */
    @Volatile var base = "https://updates.example"

    /**
     * json is null when the body is missing or is not a JSON object, so code can still be checked
     * on its own.
     */
    class Result(val code: Int, val json: JSONObject?)

    /**
     * One timeout value covers both connecting and each read.
     */
    private fun open(url: String, timeoutMs: Int) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = timeoutMs; readTimeout = timeoutMs
    }

    /** Corpo da resposta, ou null quando o servidor falha ou não responde. */
    fun getText(url: String): String? = try {
        val con = open(url, 30000)
        try {
            // A non-2xx status yields null, just like a network error, so a caller cannot tell the
            // two apart.
            if (con.responseCode in 200..299) con.inputStream.bufferedReader().use { it.readText() } else null
        } finally { con.disconnect() }
    } catch (_: Exception) { null }

    /** Código e JSON da resposta; lê também o corpo de erro, onde vem a "message" do backend. */
    fun getUrl(url: String, timeoutMs: Int): Result {
        val con = open(url, timeoutMs)
        try {
            // A failed connection throws here, and getUrl lets it reach the caller, unlike
            // getText.
            val code = con.responseCode
            // Error statuses put their body on errorStream, which may be null. A missing body
            // becomes "", JSONObject rejects it, and json ends up null.
            val body = (if (code < 400) con.inputStream else con.errorStream)?.bufferedReader()?.use { it.readText() }
            return Result(code, try { JSONObject(body ?: "") } catch (_: Exception) { null })
        } finally { con.disconnect() }
    }

    /**
     * Encodes each query value so that characters such as & or = inside an id or key cannot split
     * the query string.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    fun hello(deviceId: String, deviceKey: String, version: String): Result =
        getUrl(base + "/api/device/hello?device_id=" + enc(deviceId) + "&device_key=" + enc(deviceKey) +
            "&version=" + enc(version), 20000)

    /**
     * Absolute addresses are used as given. A path is appended to base after its trailing slashes
     * are trimmed, so a base ending in "/" plus "/api/series/9" yields a single slash.
     */
    fun episodes(url: String): Result =
        getUrl(if (url.startsWith("http")) url else base.trimEnd('/') + url, 20000)

    /** {"temporadas": [{"numero", "episodios": [{"numero", "titulo", "url"}]}]} */
    fun parseTemporadas(json: JSONObject?): List<Temporada> {
        // A null json, or one without a "temporadas" array, gives an empty list.
        val arr = json?.optJSONArray("temporadas") ?: return emptyList()
        val out = ArrayList<Temporada>()
        for (i in 0 until arr.length()) {
            val t = arr.optJSONObject(i) ?: continue
            val eps = t.optJSONArray("episodios") ?: continue
            // Non-object episodes are dropped before numbering, so a missing "numero" falls back
            // to the position among the kept ones: [{"titulo":"A"},{"numero":5}] gives episodes 1
            // and 5, with a missing title read as "".
            val list = (0 until eps.length()).mapNotNull { eps.optJSONObject(it) }.mapIndexed { n, e ->
                Episodio(e.optInt("numero", n + 1), e.optString("titulo", ""), e.optString("url", ""))
            }
            // Seasons with no usable episodes are left out. A missing season number falls back to
            // the raw index plus one.
            if (list.isNotEmpty()) out.add(Temporada(t.optInt("numero", i + 1), list))
        }
        return out
    }
}
