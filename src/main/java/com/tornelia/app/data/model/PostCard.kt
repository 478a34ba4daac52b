/*
 * Summarises one post with cover, author and counts; cover size defaults to 1080 by 1440, a 3:4
 * ratio.
 */
package com.tornelia.app.data.model

data class PostCard(
    val id: Long = 0L,
    val type: String = "image",
    val title: String = "",
    val cover_url: String = "",
    val cover_width: Int = 1080,
    val cover_height: Int = 1440,
    val author: AuthorObj = AuthorObj(),
    val like_count: Int = 0,
    val collect_count: Int = 0,
    val comment_count: Int = 0,
    val created_at: String = "",
)
