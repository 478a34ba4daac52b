/*
 * Immutable record of one named item's progress fraction and completion flag.
 */
package com.tornelia.app.ui

data class FileProgress(
    val name: String,
    /** 0f~1f 的进度。*/
    val fraction: Float = 0f,
    val done: Boolean = false,
)
