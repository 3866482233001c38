/*
 * Immutable catalog entry with value equality; episodiosUrl may be null.
 */
package com.elrivo.app

data class Item(val id: String, val titulo: String, val logo: String, val grupo: String, val url: String, val episodiosUrl: String?)
