package com.tornelia.app.data

import com.google.gson.Gson
import com.tornelia.app.data.model.ErrorBody
import kotlinx.coroutines.CancellationException
import retrofit2.HttpException

/**
 * 把 Retrofit 抛出的 [HttpException]/普通异常翻译为 [ApiException]。
 * HTTP 错误体按 `{"detail": "..."}` 解析，把 detail 当 message；
 * 其它异常使用异常信息，缺失时落成 "网络异常" 文案。
 * Translate Retrofit exceptions to [ApiException]. Error bodies are parsed as
 * `{"detail": "..."}` and the detail is used as the message; other failures use
 * their own message or a generic Chinese one. Cancellation is passed on, not translated.
 */
suspend fun <T> safeApi(call: suspend () -> T): Result<T> {
    return try {
        Result.success(call())
    } catch (e: HttpException) {
        // A malformed or non-JSON error body yields null here and falls back to the status
        // message.
        val detail = runCatching {
            val raw = e.response()?.errorBody()?.string()
            raw?.let { Gson().fromJson(it, ErrorBody::class.java)?.detail }
        }.getOrNull()
        // Example: a 404 without a readable detail becomes code 404, message 请求失败（404）.
        Result.failure(ApiException(e.code(), detail ?: "请求失败（${e.code()}）"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(ApiException(0, e.message ?: "网络异常，请稍后重试"))
    }
}
