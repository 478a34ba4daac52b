/*
 * Describes one media item; all fields have defaults, with kind set to image.
 */
package com.tornelia.app.data.model

data class MediaObj(
    val key: String = "",
    val url: String = "",
    val kind: String = "image",
    val width: Int? = null,
    val height: Int? = null,
    val duration: Double? = null,
    val cover_url: String? = null,
)
