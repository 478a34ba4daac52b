/*
 * Author record holding id, nickname and a nullable avatar URL; defaults let omitted fields still
 * construct.
 */
package com.tornelia.app.data.model

data class AuthorObj(
    val id: Long = 0,
    val nickname: String = "",
    val avatar_url: String? = null,
)
