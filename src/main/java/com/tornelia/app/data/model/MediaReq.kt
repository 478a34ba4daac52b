/*
 * Names media by key; only key and kind lack defaults.
 */
package com.tornelia.app.data.model

data class MediaReq(val key: String, val kind: String, val width: Int? = null, val height: Int? = null, val duration: Double? = null, val cover_key: String? = null)
