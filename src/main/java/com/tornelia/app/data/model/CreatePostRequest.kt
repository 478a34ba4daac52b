package com.tornelia.app.data.model

// ==================== 帖子创建请求 ====================

data class CreatePostRequest(
    val title: String,
    val content: String? = null,
    val type: String,
    val media: List<MediaReq>,
)
