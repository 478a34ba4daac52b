/*
 * Three optional profile fields, each null by default, so any subset can be set.
 */
package com.tornelia.app.data.model

data class UpdateMeRequest(
    val nickname: String? = null,
    val bio: String? = null,
    val avatar_key: String? = null
)
