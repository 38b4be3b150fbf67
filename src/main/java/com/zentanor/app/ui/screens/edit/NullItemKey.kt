package com.zentanor.app.ui.screens.edit

/** Returns null for every item. */
internal object NullItemKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item gets the same null key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
