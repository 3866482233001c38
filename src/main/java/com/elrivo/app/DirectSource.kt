package com.elrivo.app

// Fonte direta do cliente: lista M3U (link) ou Xtream Codes
// (servidor + usuário + senha).
class DirectSource(
    val m3uUrl: String?,
    val server: String?,
    val user: String?,
    val pass: String?,
    val liveFormat: String,
) {
    /**
     * All three must be non-empty; m3uUrl plays no part here.
     */
    fun isXtream() = !server.isNullOrEmpty() && !user.isNullOrEmpty() && !pass.isNullOrEmpty()
}
