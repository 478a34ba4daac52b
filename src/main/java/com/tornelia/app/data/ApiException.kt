package com.tornelia.app.data

/**
 * 接口调用错误。Error from an API call; [code] is the HTTP status,
 * or 0 when no HTTP response was received.
 */
class ApiException(val code: Int, message: String) : Exception(message)
