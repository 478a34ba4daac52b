/*
 * Username and password are required; nickname and phone may stay null.
 */
package com.tornelia.app.data.model

data class RegisterRequest(
    val username: String,
    val password: String,
    val nickname: String? = null,
    val phone: String? = null
)
