package com.zentanor.app.ui.screens.edit

internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * p1 must be a valid index into items, or List.get throws.
     */
    override fun invoke(p1: Int): Any = key.invoke(items[p1])
}
