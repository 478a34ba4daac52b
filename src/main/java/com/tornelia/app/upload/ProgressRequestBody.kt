/*
 * Streams bytes from an InputStream opened by the caller into an OkHttp sink in 64 KB chunks,
 * reporting the running byte count against the declared length through onProgress as it writes.
 */
package com.tornelia.app.upload

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.InputStream

/* 带进度回调的 RequestBody。onProgress 在写入线程触发。
 * 采用流式上传；输入流通过 open 提供，每次写入都会重新打开。 */
class ProgressRequestBody(
    private val length: Long,
    private val mime: String,
    private val open: () -> InputStream,
    private val onProgress: (written: Long, total: Long) -> Unit
) : RequestBody() {

    override fun contentType(): MediaType? = mime.toMediaType()

    override fun contentLength(): Long = length

    override fun writeTo(sink: BufferedSink) {
        open().use { input ->
            val buf = ByteArray(64 * 1024)
            var written = 0L
            var lastEmit = 0L
            var n: Int
            while (input.read(buf).also { n = it } != -1) {
                sink.write(buf, 0, n)
                written += n
                // 节流：至少累计 128KB 或写满结束才回调一次
                if (written - lastEmit >= 128 * 1024) {
                    lastEmit = written
                    onProgress(written, length)
                }
            }
            sink.flush()
            // Fires once more after the loop, so a 300 KB stream reports 128 KB, 256 KB, then 300
            // KB, and an empty stream reports only (0, length).
            onProgress(written, length)
        }
    }
}
