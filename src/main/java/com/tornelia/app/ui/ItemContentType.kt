package com.tornelia.app.ui

/** Content type for an item (same thing [items] produces). */
class ItemContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Content type may be null; an out-of-range index throws like List.get.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
