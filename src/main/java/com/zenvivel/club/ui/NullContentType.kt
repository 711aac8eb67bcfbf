package com.zenvivel.club.ui

/**
 * Content-type lambda for the lazy app list; always yields null.
 */
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Null for every item puts all rows in one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
