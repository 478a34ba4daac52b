/*
 * Holds an upload key plus upload and public URLs; method defaults to PUT with no extra headers.
 */
package com.tornelia.app.data.model

data class PresignResponse(
    val key: String = "",
    val upload_url: String = "",
    val public_url: String = "",
    val method: String = "PUT",
    val headers: Map<String, String> = emptyMap(),
    val expires_in: Int = 3600
)
