package com.tornelia.app.data.model

/**
 * 用户。Every field has a default, so AuthResponse can build an empty UserObj().
 */
data class UserObj(
    val id: Long = 0,
    val username: String = "",
    val nickname: String = "",
    val avatar_url: String? = null,
    val bio: String? = null,
)
