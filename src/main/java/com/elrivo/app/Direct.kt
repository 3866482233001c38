/*
 * Builds channel, movie and series lists for a DirectSource either from an Xtream-style
 * player_api.php endpoint or by reading an m3u playlist in one pass. loadXtream fetches a
 * section's categories and streams and orders them by category, while xtreamEpisodes fetches one
 * series' seasons separately. loadM3u classifies each playlist entry and groups series episodes
 * into seasons, keeping them in the shared m3uSeries map under each series item's key. Each
 * loadM3u call clears and refills that map, so lookups only see the latest playlist.
 */
package com.elrivo.app

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.TreeMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads channels, movies and series straight from an Xtream Codes API or an
 * m3u playlist and builds Item / Episodio / Temporada lists from them.
 */
object Direct {

    /** season/episódio cache for m3u series, filled while loading the list */
    val m3uSeries = HashMap<String, List<Temporada>>()

    /**
     * Captures the text before an SxxEyy marker, the season digits, the episode digits and the
     * rest; "Show S02E05 - Pilot" gives "Show ", "02", "05" and " - Pilot". The \b means
     * "ShowS01E01" does not match.
     */
    private val EP_RE = Regex("""^(.*?)\bS(\d+)\s*E(\d+)(.*)$""", RegexOption.IGNORE_CASE)
    /**
     * Matches key="value" pairs in an #EXTINF line; a value cannot contain a double quote.
     */
    private val ATTR = Regex("""([\w-]+)="([^"]*)"""")

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Trailing slashes on the server are dropped and the credentials are URL-encoded; a null
     * server, user or pass throws here.
     */
    private fun api(src: DirectSource, action: String): String =
        src.server!!.trimEnd('/') + "/player_api.php?username=" + enc(src.user!!) +
            "&password=" + enc(src.pass!!) + "&action=" + action

    /**
     * Throws when the server gives no body or the body starts with neither '[' nor '{'.
     */
    private fun xtArray(src: DirectSource, action: String): JSONArray {
        val body = Api.getText(api(src, action))
            ?: throw Exception("O servidor da lista não respondeu.")
        val t = body.trim()
        return when {
            t.startsWith("[") -> JSONArray(t)
            t.startsWith("{") -> JSONArray() // an object instead of a list yields an empty list
            else -> throw Exception("Resposta inválida do servidor da lista.")
        }
    }

    /**
     * "canais" and "filmes" choose live and VOD actions, and any other section value is treated as
     * series.
     */
    fun loadXtream(src: DirectSource, section: String): List<Item> {
        val (catAction, listAction) = when (section) {
            "canais" -> "get_live_categories" to "get_live_streams"
            "filmes" -> "get_vod_categories" to "get_vod_streams"
            else -> "get_series_categories" to "get_series"
        }
        // category id -> (name, provider order)
        val cats = HashMap<String, Pair<String, Int>>()
        try {
            val a = xtArray(src, catAction)
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                // Categories are keyed by their id string, so a repeated id keeps the later name
                // and position.
                cats[o.optString("category_id")] = o.optString("category_name", "Outros").trim() to i
            }
        } catch (_: Exception) { /* categories are optional */ }

        // Unlike the category call, a failure here propagates to the caller.
        val arr = xtArray(src, listAction)
        val base = src.server!!.trimEnd('/')
        val u = src.user!!
        val p = src.pass!!

        // Holds the item with its sort keys: category position, provider "num" and array index.
        class Row(val item: Item, val pos: Int, val num: Int, val idx: Int)
        val rows = ArrayList<Row>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val cat = cats[o.optString("category_id")]
            val catName = cat?.first?.ifEmpty { "Outros" } ?: "Outros"
            /**
             * Streams with an unknown category sort after every known one.
             */
            val pos = cat?.second ?: 1_000_000
            val name = o.optString("name", "")
            val row = when (section) {
                "canais" -> {
                    val sid = o.optString("stream_id")
                    Item(sid, name, o.optString("stream_icon", ""), catName,
                        "$base/live/$u/$p/$sid.${src.liveFormat}", null)
                }
                "filmes" -> {
                    val sid = o.optString("stream_id")
                    val ext = o.optString("container_extension", "")
                    Item(sid, name, o.optString("stream_icon", ""), catName,
                        "$base/movie/$u/$p/$sid.$ext", null)
                }
                else -> {
                    // series: the item keeps the "series_id" as its key
                    val sid = o.optString("series_id")
                    // Series rows carry no stream URL, only the "xs:"-prefixed series id in the
                    // last field.
                    Item(sid, name, o.optString("cover", ""), catName, "", "xs:$sid")
                }
            }
            rows.add(Row(row, pos, o.optInt("num", 0), i))
        }
        // order by category position, then number, then the provider's own order
        rows.sortWith(compareBy({ it.pos }, { it.num }, { it.idx }))
        return rows.map { it.item }
    }

    /**
     * Returns an empty list when the server gives no body or the body is not a JSON object.
     */
    fun xtreamEpisodes(src: DirectSource, seriesId: String): List<Temporada> {
        val body = Api.getText(api(src, "get_series_info") + "&series_id=" + enc(seriesId))
            ?: return emptyList()
        val root = try { JSONObject(body) } catch (_: Exception) { return emptyList() }
        val base = src.server!!.trimEnd('/')
        val out = ArrayList<Temporada>()

        fun addSeason(key: Int, arr: JSONArray?) {
            arr ?: return
            val eps = ArrayList<Episodio>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val eid = o.optString("id")
                val ext = o.optString("container_extension", "")
                // A missing episode_num falls back to the 1-based position in the array.
                val num = o.optInt("episode_num", i + 1)
                val title = o.optString("title", "Episódio $num")
                eps.add(Episodio(num, title, "$base/series/${src.user}/${src.pass}/$eid.$ext"))
            }
            if (eps.size > 1) eps.sortBy { it.numero }
            // Seasons without any usable episode are left out.
            if (eps.isNotEmpty()) out.add(Temporada(key, eps))
        }

        // "episodes" may be an object keyed by season number or an array of per-season arrays.
        val eps = root.optJSONObject("episodes")
        if (eps != null) {
            val keys = eps.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // A non-numeric key takes the next number after the seasons added so far; with two
                // seasons already added it becomes 3.
                addSeason(k.toIntOrNull() ?: out.size + 1, eps.optJSONArray(k))
            }
        } else {
            val arr = root.optJSONArray("episodes")
            if (arr != null) {
                for (i in 0 until arr.length()) addSeason(i + 1, arr.optJSONArray(i))
            }
        }
        // Seasons are sorted by number rather than by the JSON key order.
        if (out.size > 1) out.sortBy { it.numero }
        return out
    }

    private fun kindOf(raw: String): String {
        val path = raw.lowercase().substringBefore('?')
        return when {
            path.contains("/series/") -> "series"
            path.contains("/movie/") || path.contains("/movies/") -> "movie"
            path.contains("/live/") -> "live"
            Regex("""\.(mp4|mkv|avi|mov|wmv|flv|m4v|webm|mpg|mpeg)$""").containsMatchIn(path) -> "vod"
            Regex("""\.(m3u8|ts)$""").containsMatchIn(path) ||
                Regex("""^https?://[^/]+/[^/]+/[^/]+/\d+$""").matches(path) -> "live"
            else -> ""
        }
    }

    /** Parses the m3u into canais / filmes / series + episode cache. */
    fun loadM3u(url: String): Triple<List<Item>, List<Item>, List<Item>> {
        // Gathers one series' episodes in a TreeMap, so its seasons come out in numeric order.
        class Grp(val item: Item, val temps: TreeMap<Int, ArrayList<Episodio>>)

        val canais = ArrayList<Item>()
        val filmes = ArrayList<Item>()
        val serArr = ArrayList<Item>()
        // Keeps series in the order their first episode appears.
        val grupos = LinkedHashMap<String, Grp>()

        val con = URL(url).openConnection() as HttpURLConnection
        try {
            con.connectTimeout = 20000
            con.readTimeout = 180_000
            con.instanceFollowRedirects = true
            con.setRequestProperty("User-Agent", "IPTVSmarters/3.1.5")
            // A status outside 2xx throws, and the finally block still disconnects.
            val code = con.responseCode
            if (code !in 200..299) {
                throw Exception("A lista respondeu com erro $code.")
            }
            BufferedReader(InputStreamReader(con.inputStream, Charsets.UTF_8), 65536).use { br ->
                var name = ""
                var logo = ""
                var group = "Outros"
                var count = 0
                while (true) {
                    val line = br.readLine() ?: break
                    val s = line.trim()
                    if (s.isEmpty()) continue
                    if (s.startsWith("#EXTINF", ignoreCase = true)) {
                        val attrs = HashMap<String, String>()
                        for (m in ATTR.findAll(s)) attrs[m.groupValues[1].lowercase()] = m.groupValues[2]
                        val comma = s.lastIndexOf(',')
                        name = if (comma >= 0) s.substring(comma + 1).trim() else ""
                        // When there is no title after the last comma, tvg-name is used, then
                        // "Canal N" with N the number this entry will get.
                        if (name.isEmpty()) name = attrs["tvg-name"] ?: "Canal ${count + 1}"
                        logo = attrs["tvg-logo"] ?: ""
                        group = (attrs["group-title"] ?: "").ifEmpty { "Outros" }
                        continue
                    }
                    if (s.startsWith("#") || name.isEmpty()) continue
                    // Accepted entries are numbered from 1, and this number is the id for channel
                    // and movie items.
                    count++
                    val kind = kindOf(s)
                    val m = EP_RE.find(name)
                    val grp = group.lowercase()
                    // "canal" and "filme" go to their lists, anything else is a series episode
                    val cat = when {
                        kind == "live" -> "canal"
                        kind == "series" -> ""
                        kind == "movie" -> if (m != null) "" else "filme"
                        kind == "vod" -> if (m == null) {
                            if (listOf("série", "serie", "novela", "temporada", "season").any { grp.contains(it) }) ""
                            else "filme"
                        } else ""
                        m != null -> ""
                        grp.contains("filme") || grp.contains("movie") ||
                            grp.contains("vod") || grp.contains("cinema") -> "filme"
                        else -> "canal"
                    }
                    when (cat) {
                        "canal" -> canais.add(Item(count.toString(), name, logo, group, s, null))
                        "filme" -> filmes.add(Item(count.toString(), name, logo, group, s, null))
                        else -> {
                            val base = m?.groupValues?.get(1) ?: name
                            // Trailing separators are removed, so the base "Show - " becomes
                            // "Show". If nothing is left, the full name is used.
                            val title = base.trim().trimEnd('-', '.', '_', ':', '|').trim().ifEmpty { name }
                            val season = m?.groupValues?.get(2)?.toIntOrNull() ?: 1
                            val epNum = m?.groupValues?.get(3)?.toIntOrNull() ?: 0
                            val extra = m?.groupValues?.get(4) ?: ""
                            // The key comes from the group and the lowercased title, so the same
                            // title in two groups gives two separate series.
                            val key = "m3u:" + "${group}|${title.lowercase()}".hashCode().toString(36)
                            val g = grupos.getOrPut(key) {
                                Grp(Item(key, title, logo, group, "", key), TreeMap())
                            }
                            val list = g.temps.getOrPut(season) { ArrayList() }
                            val t = extra.trim().trimStart('-', '.', '_', ':', '|').trim()
                            // With no marker, or E00, the episode takes the next position in its
                            // season, so a third unnumbered file becomes 3.
                            val num = if (epNum > 0) epNum else list.size + 1
                            list.add(Episodio(num, t.ifEmpty { "Episódio $num" }, s))
                        }
                    }
                    name = ""
                }
            }
        } finally {
            con.disconnect()
        }

        // The map is cleared and refilled under its own lock, so the previous playlist's series
        // are replaced.
        synchronized(m3uSeries) {
            m3uSeries.clear()
            for ((key, g) in grupos) {
                val temps = ArrayList<Temporada>(g.temps.size)
                // Episodes within each season are ordered by number.
                for ((n, eps) in g.temps) temps.add(Temporada(n, eps.sortedBy { it.numero }))
                m3uSeries[key] = temps
                serArr.add(g.item)
            }
        }
        // A playlist that answers with 2xx but yields no entries still fails.
        if (canais.isEmpty() && filmes.isEmpty() && serArr.isEmpty()) {
            throw Exception("A lista está vazia ou num formato desconhecido.")
        }
        return Triple(canais, filmes, serArr)
    }
}
