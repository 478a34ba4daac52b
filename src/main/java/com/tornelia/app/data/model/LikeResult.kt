/*
 * Like outcome with the current like_count and liked flag, defaulting to zero and false.
 */
package com.tornelia.app.data.model

data class LikeResult(
    val like_count: Int = 0,
    val liked: Boolean = false,
)
