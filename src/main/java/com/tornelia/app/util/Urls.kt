/*
 * Makes backend media URLs absolute for the image loader, resolving relative paths against
 * ApiClient's base URL.
 */
package com.tornelia.app.util

import com.tornelia.app.data.remote.ApiClient

/** 媒体/上传地址。The backend may answer with paths relative to its base URL. */
object Urls {
    /** Null or blank gives null; an absolute URL stays; a relative one is resolved against the base URL. */
    fun fix(url: String?): String? = when {
        url.isNullOrBlank() -> null
        // Example: "/media/a.jpg" becomes the base plus "media/a.jpg". Trimming leading slashes
        // avoids a doubled slash, since the default base ends in "/".
        url.startsWith("http://") || url.startsWith("https://") -> url
        else -> ApiClient.baseUrl + url.trimStart('/')
    }
}
