package com.tornelia.app.data.model

// ==================== 评论 ====================

data class CommentObj(
    val id: Long = 0,
    val content: String = "",
    val created_at: String = "",
    val author: AuthorObj = AuthorObj(),
    val parent_id: Long? = null,
    val reply_to_nickname: String? = null,
)
