package com.tornelia.app.data.model

// ==================== 认证 ====================

data class AuthResponse(
    val token: String = "",
    val user: UserObj = UserObj(),
)
