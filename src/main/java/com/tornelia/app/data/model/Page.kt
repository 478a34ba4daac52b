/*
 * A page of items; defaults are empty, no cursor, has_more false.
 */
package com.tornelia.app.data.model

data class Page<T>(val items: List<T> = emptyList(), val next_cursor: String? = null, val has_more: Boolean = false)
