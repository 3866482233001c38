/*
 * Pairs an Int numero with its list of Episodio entries.
 */
package com.elrivo.app

class Temporada(val numero: Int, val episodios: List<Episodio>)
