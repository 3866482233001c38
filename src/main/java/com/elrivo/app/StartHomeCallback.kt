/*
 * Accepts a list of items and returns without acting on it.
 */
package com.elrivo.app

object StartHomeCallback : (List<Item>) -> Unit {
    override fun invoke(items: List<Item>) {
    }
}
