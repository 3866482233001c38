/*
 * Tests series and playback. A provider series shows sorted seasons and episodes and plays the
 * chosen episode. M3U and backend series open from the cache or from their url. A movie list plays
 * from the clicked item and moves to the next one on completion.
 */
package com.elrivo.app

import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SerieTest {
    /**
     * %s is filled in with the server url.
     */
    private val xtream = """{"server":"%s","username":"u","password":"p"}"""
    private fun MainActivity.players() = views(window.decorView).filterIsInstance<VideoView>()
    /**
     * Robolectric shadow of the single VideoView, exposing its URI and its completion listener.
     */
    private fun MainActivity.video() = shadowOf(players().single())

    /**
     * Seasons arrive as "2" before "1" and episodes arrive out of order, to check the sorting.
     */
    @Test fun xtreamSeriesShowsSeasonsAndPlaysAnEpisode() = TestServer().use { s ->
        s.xtream("p", mapOf("get_series" to """[{"series_id":9,"name":"Show","category_id":"1"}]""",
            "get_series_info:9" to """{"episodes":{"2":[{"id":"21","episode_num":1,"title":"Volta","container_extension":"mp4"}],
                "1":[{"id":"12","episode_num":2,"title":"Segundo","container_extension":"mkv"},
                     {"id":"11","episode_num":1,"title":"Piloto","container_extension":"mkv"}]}}"""))
        val a = launch(s, xtream.format(s.url))
        a.click("Séries")
        waitFor { a.stack.last() == MainActivity.Scr.GRID }
        a.click("Show")
        waitFor { "Piloto" in a.texts() }
        val t = a.texts()
        // Season 1 comes before season 2, and within it Piloto (episode 1) comes before Segundo
        // (episode 2).
        assertTrue(t.indexOf("Temporada 1") < t.indexOf("Temporada 2") && t.indexOf("Piloto") < t.indexOf("Segundo"))
        a.click("Temporada 2")
        waitFor { "Volta" in a.texts() && "Piloto" !in a.texts() }
        a.click("Temporada 1")
        waitFor { "Segundo" in a.texts() }
        a.click("Segundo")
        assertEquals(MainActivity.Scr.PLAYER, a.stack.last())
        // The episode URL is built from server, user, password, id 12 and container_extension mkv.
        assertEquals("${s.url}/series/u/p/12.mkv", a.video().videoURIString)
    }

    @Test fun m3uSeriesOpensFromCacheAndBackendSeriesFromItsUrl() = TestServer().use { s ->
        s.route("/list.m3u") { 200 to M3U }
        s.route("/api/series/9") { 200 to """{"temporadas":[{"numero":3,"episodios":[{"numero":4,"titulo":"Quarto","url":"http://v/4.mp4"}]}]}""" }
        s.route("/api/series/0") { 404 to """{"message":"Série indisponível"}""" }
        val a = launch(s, """{"m3u_url":"${s.url}/list.m3u"}""")
        waitFor { a.cache.size == 3 }
        a.click("Séries")
        // The show comes from the M3U load's cache.
        a.click("Show")
        waitFor { "Episódio 2" in a.texts() }
        assertTrue(a.texts().containsAll(listOf("Temporada 1", "E1", "Início", "E2")))
        // The test expects a relative episodes url to be served by the backend, with season and
        // episode numbers taken from its JSON.
        a.openSerie(Item("9", "Outra", "", "G", "", "/api/series/9"))
        waitFor { "Quarto" in a.texts() }
        assertTrue(a.texts().containsAll(listOf("Temporada 3", "E4")))
        // A 404 answer shows the backend's message.
        a.openSerie(Item("0", "Nenhuma", "", "G", "", "/api/series/0"))
        waitFor { "Série indisponível" in a.texts() }
    }

    /**
     * Inserts Filme B right after Filme A, so completion has a next item in the same category.
     */
    @Test fun movieListPlaysFromItsIndexAndMovesOn() = TestServer().use { s ->
        s.route("/list.m3u") { 200 to M3U.replace("Filme A\nhttp://tv.example/f/a.mp4", "Filme A\nhttp://tv.example/f/a.mp4\n" +
            "#EXTINF:-1 group-title=\"Lançamentos\",Filme B\nhttp://tv.example/f/b.mp4") }
        val a = launch(s, """{"m3u_url":"${s.url}/list.m3u"}""")
        a.click("Filmes")
        waitFor { a.stack.last() == MainActivity.Scr.GRID }
        a.click("Filme A")
        assertEquals("http://tv.example/f/a.mp4", a.video().videoURIString)
        // Calls the completion listener by hand, since no media actually plays here.
        a.video().onCompletionListener.onCompletion(null)
        assertEquals("http://tv.example/f/b.mp4", a.video().videoURIString)
        // The next item replaced the player instead of stacking another one.
        assertEquals(listOf(MainActivity.Scr.HOME, MainActivity.Scr.GRID, MainActivity.Scr.PLAYER), a.stack)
        a.onBackPressed()
        assertEquals(MainActivity.Scr.GRID, a.stack.last())
        // Back stopped the player and removed its view.
        assertTrue(a.players().isEmpty())
    }
}
