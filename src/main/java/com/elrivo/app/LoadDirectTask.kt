package com.elrivo.app

/**
 * Sem backend: busca a lista DIRETO no fornecedor (Xtream). Se não houver credenciais
 * ou der erro, tenta a M3U. Mostra mensagem clara se tudo falhar.
 */
class LoadDirectTask(private val ds: DirectSource, private val section: String, private val activity: MainActivity) : () -> Unit {
    /**
     * UI updates go through activity.main.post and are never applied directly here.
     */
    override fun invoke() {
        var list: List<Item>? = null
        var err: String? = null
        if (ds.isXtream()) {
            try { list = Direct.loadXtream(ds, section) } catch (e: Exception) { err = e.message }
        }
        // Sem resultado do Xtream → tenta a M3U (se houver URL).
        if ((list == null || list.isEmpty()) && ds.m3uUrl != null) {
            try {
                val (c, f, s) = Direct.loadM3u(ds.m3uUrl)
                activity.main.post {
                    // The other two sections from the same M3U are cached now, so opening them
                    // needs no reload; the requested section is finished below.
                    for ((key, lst) in listOf("canais" to c, "filmes" to f, "series" to s)) {
                        if (key == section) continue
                        activity.cache[key] = lst
                        activity.countViews[key]?.text = activity.countText(key)
                    }
                }
                list = when (section) { "canais" -> c; "filmes" -> f; else -> s }
                // A successful M3U load drops any earlier Xtream error.
                err = null
            } catch (e: Exception) { err = e.message }
        }
        val result = list
        val error = err
        activity.main.post {
            // An empty list with no error counts as success and shows an empty section.
            if (result == null || (result.isEmpty() && error != null)) activity.failSection(section, "Não foi possível carregar a lista do fornecedor: ${error ?: "lista vazia"}")
            else activity.finishSection(section, result)
        }
    }
}
