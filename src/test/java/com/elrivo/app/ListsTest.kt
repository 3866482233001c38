/*
 * Tests that the direct source's lists load and show in the grid. Lists come from a provider API
 * served by TestServer.xtream or from an M3U list. The tests also cover the fallback when the
 * provider refuses the login, and the message shown when both sources fail.
 */
package com.elrivo.app

import android.widget.ImageView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Sample M3U list. The tests expect the "Abertos" entries as channels, the "Lançamentos" and "VOD"
 * entries as movies, and the two "Séries" entries as one show with episodes 1 and 2.
 */
const val M3U = """#EXTM3U
#EXTINF:-1 tvg-name="Um" tvg-logo="http://x/um.png" group-title="Abertos",
http://tv.example/canal/1
#EXTINF:-1 group-title="Abertos",Dois HD
http://tv.example/hls/dois.m3u8
#EXTINF:-1 group-title="Lançamentos",Filme A
http://tv.example/f/a.mp4
#EXTINF:-1 group-title="VOD",Filme C
http://tv.example/f/c
#EXTINF:-1 group-title="Séries",Show - S01E01 - Início
http://tv.example/s/1.mkv
#EXTINF:-1 group-title="Séries",Show S01E02
http://tv.example/s/2.mkv
"""

/**
 * Fake provider endpoint. A wrong username or password gets {"user_info":{"auth":0}}. Otherwise
 * the answer is looked up by action, then by action and series_id (such as "get_series_info:9"),
 * and anything else gets "[]".
 */
fun TestServer.xtream(pass: String, answers: Map<String, String>) = route("/player_api.php") { q ->
    200 to if (q["username"] != "u" || q["password"] != pass) """{"user_info":{"auth":0}}"""
    else answers[q["action"]] ?: answers[q["action"] + ":" + q["series_id"]] ?: "[]"
}

@RunWith(RobolectricTestRunner::class)
class ListsTest {
    /**
     * Read the category strip and the grid as plain strings.
     */
    private fun MainActivity.cats() = (gridCatsRv!!.adapter as MainActivity.Adapter<*>).data.map { (it as MainActivity.Cat).id }
    private fun MainActivity.shown() = gridAdapter!!.data.map { it.titulo }

    /**
     * Categories keep the provider's order, so Esportes (id 2) comes before Notícias (id 1).
     * Channels within a category follow num: E1 (num 1) before E2 (num 2).
     */
    @Test fun xtreamChannelsShowByCategoryInProviderOrder() = TestServer().use { s ->
        s.xtream("p", mapOf(
            "get_live_categories" to """[{"category_id":"2","category_name":"Esportes"},{"category_id":"1","category_name":"Notícias"}]""",
            "get_live_streams" to """[{"stream_id":5,"num":3,"name":"N1","category_id":"1"},
                {"stream_id":6,"num":2,"name":"E2","category_id":"2"},{"stream_id":7,"num":1,"name":"E1","category_id":"2","stream_icon":"${s.url}/logo.png"}]"""))
        s.bytes("/logo.png") { 200 to File("stubs/data/logo.png").readBytes() }
        // The server value ends in "/", yet the expected stream URL has a single slash.
        val a = launch(s, """{"server":"${s.url}/","username":"u","password":"p","live_format":"m3u8"}""")
        a.click("Canais") // before the load ends: the grid opens when it does
        waitFor { a.stack.last() == MainActivity.Scr.GRID }
        assertEquals(listOf("Esportes", "Notícias"), a.cats())
        assertEquals(listOf("E1", "E2"), a.shown())
        // Live streams are expected as server/live/user/password/id.format.
        assertEquals("${s.url}/live/u/p/7.m3u8", a.gridAdapter!!.data[0].url)
        // Waits for the logo, served from the stub file, to load into the first cell.
        waitFor { a.window.decorView.findViewWithTag<ImageView>("img").drawable != null }
        a.click("Notícias")
        assertEquals(listOf("N1"), a.shown())
        // The count covers all three channels, not just the category shown.
        assertEquals("3 itens", a.countViews["canais"]!!.text.toString())
    }

    @Test fun m3uListSplitsChannelsMoviesAndSeries() = TestServer().use { s ->
        s.route("/list.m3u") { 200 to M3U }
        val a = launch(s, """{"m3u_url":"${s.url}/list.m3u"}""")
        // All three sections load on their own after activate.
        waitFor { a.cache.size == 3 }
        assertEquals(listOf("Um", "Dois HD"), a.cache["canais"]!!.map { it.titulo })
        assertEquals("http://x/um.png", a.cache["canais"]!![0].logo)
        assertEquals(listOf("Filme A", "Filme C"), a.cache["filmes"]!!.map { it.titulo })
        val show = a.cache["series"]!!.single()
        assertEquals("Show", show.titulo)
        assertEquals(listOf(1, 2), Direct.m3uSeries[show.episodiosUrl]!!.single().episodios.map { it.numero })
        assertEquals(listOf("2 itens", "2 itens", "1 item"), listOf("canais", "filmes", "series").map { a.countViews[it]!!.text.toString() })
    }

    @Test fun wrongXtreamPasswordFallsBackToM3uAndBothFailingShowTheMessage() = TestServer().use { s ->
        s.xtream("p", mapOf("get_live_streams" to """[{"stream_id":1,"name":"X","category_id":"1"}]"""))
        s.route("/list.m3u") { 200 to M3U }
        // The provider rejects "errada", so the lists come from the M3U url instead.
        val a = launch(s, """{"server":"${s.url}","username":"u","password":"errada","m3u_url":"${s.url}/list.m3u"}""")
        waitFor { a.cache.size == 3 }
        assertEquals(listOf("Um", "Dois HD"), a.cache["canais"]!!.map { it.titulo })

        // The M3U path is not routed, so the server answers 404. The section is marked unavailable
        // and the error appears in a toast.
        val b = launch(s, """{"server":"${s.url}","username":"u","password":"errada","m3u_url":"${s.url}/nada.m3u"}""")
        waitFor { b.countViews["filmes"]!!.text.toString() == "Indisponível" }
        assertEquals("Não foi possível carregar a lista do fornecedor: A lista respondeu com erro 404.", ShadowToast.getTextOfLatestToast())
    }
}
