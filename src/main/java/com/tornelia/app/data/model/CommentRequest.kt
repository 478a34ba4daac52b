/*
 * Comment request carrying required content plus an optional parent_id that defaults to null.
 */
package com.tornelia.app.data.model

data class CommentRequest(
    val content: String,
    val parent_id: Long? = null,
)
