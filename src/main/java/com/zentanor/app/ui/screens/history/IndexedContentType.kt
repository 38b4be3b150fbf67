/*
 * Turns an item-based content-type function into an index-based one by applying it to
 * items[index].
 */
package com.zentanor.app.ui.screens.history

internal class IndexedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<HistoryListItem>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
