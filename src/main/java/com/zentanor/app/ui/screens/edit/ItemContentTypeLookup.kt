package com.zentanor.app.ui.screens.edit

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; unlike the key lookup, the result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
