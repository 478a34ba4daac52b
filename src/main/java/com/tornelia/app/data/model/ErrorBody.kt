package com.tornelia.app.data.model

// ==================== 错误 ====================

data class ErrorBody(
    val detail: String? = null,
)
