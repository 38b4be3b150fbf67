package com.zentanor.app.ui.screens.history

// Default content type: no type for any item.
internal object NullContentType : (Any?) -> Any? {
    /**
     * Every item maps to null, whatever its value.
     */
    override operator fun invoke(item: Any?): Any? = null
}
