package com.zentanor.app.ui.screens.players

// items()'s default key: no key per item.
internal object NullItemKey : (Any?) -> Nothing? {
    /**
     * Typed Nothing? so it fits any key slot, yet can only return null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
