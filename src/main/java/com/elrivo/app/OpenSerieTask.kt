/*
 * Loads a series' seasons off the UI thread, then fills a season strip and an episode list on the
 * main thread. The URL prefix picks the source: "xs:" asks the Xtream source, "m3u:" reads a
 * shared map, and anything else goes to the API. All three adapters share one curTemp reference,
 * so the season binder, the season selector and the episode click handler read the same current
 * season.
 */
package com.elrivo.app

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class OpenSerieTask(private val item: Item, private val activity: MainActivity, private val loading: TextView, private val eps: RecyclerView, private val seasons: RecyclerView) : () -> Unit {
    override fun invoke() {
            val url = item.episodiosUrl ?: ""
            val ds = activity.direct
            var temporadas: List<Temporada> = emptyList()
            var res: Api.Result? = null
            when {
                // With "xs:" but no direct source, none of the first two branches match, so the
                // URL falls through to the API call.
                url.startsWith("xs:") && ds != null -> {
                    // Errors are swallowed and leave the list empty, which the main-thread step
                    // reports as no episodes.
                    try { temporadas = Direct.xtreamEpisodes(ds, url.removePrefix("xs:")) } catch (_: Exception) {}
                }
                url.startsWith("m3u:") -> {
                    // The map is read under its own lock, and a missing key yields an empty list.
                    temporadas = synchronized(Direct.m3uSeries) { Direct.m3uSeries[url] } ?: emptyList()
                }
                else -> {
                    // A failed call leaves res null, so null JSON reaches parseTemporadas.
                    res = try { Api.episodes(url) } catch (_: Exception) { null }
                    temporadas = Api.parseTemporadas(res?.json)
                }
            }
            activity.main.post {
                // If the user has left the series screen while loading, the result is discarded.
                if (activity.stack.lastOrNull() != MainActivity.Scr.SERIE) return@post
                // On the "xs:" and "m3u:" paths res stays null, so only the default text can
                // appear.
                if (temporadas.isEmpty()) { loading.text = res?.json?.optString("message")?.ifEmpty { null } ?: "Nenhum episódio encontrado."; return@post }
                loading.visibility = View.GONE
                // Indexing temporadas[0] is safe because the empty case already returned.
                val curTemp = Ref.ObjectRef<Temporada>()
                curTemp.element = temporadas[0]
                // rowTemplate only supplies row factory and binder; epAdapter is the attached one, with
                // the real click handler.
                val rowTemplate = activity.Adapter(temporadas[0].episodios, EpisodeRowFactory(activity), EpisodeRowBinder, EpisodeRowClickNoOp)
                // Its data starts as the first season's episodes and is replaced by
                // SeasonSelectHandler.
                val epAdapter = activity.Adapter(temporadas[0].episodios, rowTemplate.make, rowTemplate.bind,
                    EpisodeClickHandler(activity = activity, curTemp = curTemp, item = item))
                eps.adapter = epAdapter
                seasons.adapter = activity.Adapter(temporadas,
                    StripButtonFactory(activity),
                    SeasonLabelBinder(curTemp),
                    SeasonSelectHandler(curTemp = curTemp, epAdapter = epAdapter, seasons = seasons, activity = activity, eps = eps))
                // Posted so the lookup runs after the strip has laid out its first holder.
                seasons.post { seasons.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus() }
            }
    }

    /**
     * Example: series "X", season 2, episode 5 titled "Y" gives "X — T2E5 Y". Each item keeps the
     * series logo and group and the episode's URL.
     */
    companion object {
                /** Converte os episódios da temporada em Itens para o player. */
                fun epItems(item: Item, t: Temporada): List<Item> = t.episodios.map { e ->
                Item("ep", item.titulo + " — T" + t.numero + "E" + e.numero + " " + e.titulo,
                 item.logo, item.grupo, e.url, null)
            }
    }

}
