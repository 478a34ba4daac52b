/*
 * Holds one post's content, author, counts, media list and the viewer's liked, collected and
 * followed flags; every field has a default, so any subset can be given.
 */
package com.tornelia.app.data.model

data class PostDetail(
    val id: Long = 0,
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
    val content: String? = null,
    val media: List<MediaObj> = emptyList(),
    val liked: Boolean = false,
    val collected: Boolean = false,
    val followed_by_me: Boolean = false,
    val subject: String? = null,
    val view_count: Int = 0,
    val status: String? = null
)
