/*
 * Singleton no-argument callback whose invocation does nothing.
 */
package com.elrivo.app

object EmptyAction : () -> Unit {
    override fun invoke() {}
}
