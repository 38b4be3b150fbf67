/*
 * Index-based key lookup that applies the per-item key function to items[index].
 */
package com.zentanor.app.ui.screens.players

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
