package com.tornelia.app.data.model

// ==================== 认证请求 ====================

data class LoginRequest(
    val account: String,
    val password: String,
)
