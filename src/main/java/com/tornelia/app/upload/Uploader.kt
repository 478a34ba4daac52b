/*
 * Sends a prepared RequestBody as an HTTP PUT to a presigned URL on the IO dispatcher through the
 * shared ApiClient client, adding each given header. Any non-2xx reply becomes an ApiException.
 */
package com.tornelia.app.upload

import com.google.gson.Gson
import com.tornelia.app.data.ApiException
import com.tornelia.app.data.model.ErrorBody
import com.tornelia.app.data.remote.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody

/* 把请求体 PUT 到预签名 URL，并附带给定的请求头。 */
object Uploader {

    /** 把字节体 PUT 到预签名 uploadUrl（已置于 IO 线程）。 */
    suspend fun put(uploadUrl: String, headers: Map<String, String>, body: RequestBody) {
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(uploadUrl).put(body)
            headers.forEach { (k, v) -> req.header(k, v) }
            ApiClient.okHttp.newCall(req.build()).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // Uses the JSON detail field as the message; a missing, unparsable or
                    // detail-less body falls back to a message holding the status code.
                    val msg = runCatching {
                        Gson().fromJson(resp.body?.string(), ErrorBody::class.java)?.detail
                    }.getOrNull() ?: "上传失败（${resp.code}）"
                    throw ApiException(resp.code, msg)
                }
            }
        }
    }
}
