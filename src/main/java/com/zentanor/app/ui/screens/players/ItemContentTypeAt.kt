/*
 * Turns a per-item contentType function into an index-based one by reading items[index].
 */
package com.zentanor.app.ui.screens.players

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
