/*
 * Holds one episode's number, title and playback URL as read-only values.
 */
package com.elrivo.app

class Episodio(val numero: Int, val titulo: String, val url: String)
