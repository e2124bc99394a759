package com.sk5.perapp.ui.screens

// Default content type for the app list items: every item shares the same (null) type.
object BindAppScreenNoContentType : (Any?) -> Any? {
    /**
     * The argument is ignored, so even a null item maps to null.
     */
    override fun invoke(item: Any?): Any? = null
}
