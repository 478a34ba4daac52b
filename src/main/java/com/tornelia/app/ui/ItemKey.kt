package com.tornelia.app.ui

/** Stable key for an item (same thing [items] produces). */
class ItemKey(
    private val key: (item: Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    /**
     * Index must lie within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
