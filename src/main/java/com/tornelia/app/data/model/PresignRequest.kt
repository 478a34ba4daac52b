/*
 * Carries a file's kind, name, content type and byte size, all required.
 */
package com.tornelia.app.data.model

data class PresignRequest(
    val kind: String,
    val filename: String,
    val content_type: String,
    val size: Long
)
