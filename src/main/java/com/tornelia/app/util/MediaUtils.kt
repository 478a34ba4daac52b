/*
 * Inspects media picked on the device before it is uploaded. It reads the MIME type, limited to an
 * allowed set, plus size, file name, image dimensions and video metadata, all through the
 * ContentResolver. Each reader absorbs platform failures and returns null, -1 or an all-null
 * VideoInfo instead of throwing.
 */
package com.tornelia.app.util

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

/** 读取本地媒体的类型、大小、文件名、尺寸与视频信息。Reads picked media through the ContentResolver. */
object MediaUtils {

    /** Width, height, duration and a cover frame (JPEG in the cache); null where the platform gives none. */
    data class VideoInfo(
        val width: Int?,
        val height: Int?,
        val durationSec: Double?,
        val coverFile: File?,
    )

    /**
     * Keys are lowercase extensions, matched against the lowercased tail of the display name.
     */
    private val imageTypes = mapOf("jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp", "gif" to "image/gif")
    private val videoTypes = mapOf("mp4" to "video/mp4", "mov" to "video/quicktime")

    /** The MIME type when it is an allowed one (images jpg/png/webp/gif, videos mp4/mov), else null. */
    fun mimeOf(resolver: ContentResolver, uri: Uri, video: Boolean): String? {
        val allowed = if (video) videoTypes else imageTypes
        /**
         * The resolver's type wins. The extension is only consulted when it returns null. Example:
         * a name ending ".JPG" with no reported type gives "jpg" and image/jpeg. A reported type
         * outside the set gives null with no extension fallback, and a name with no dot gives ""
         * and no match.
         */
        val type = resolver.getType(uri)
            ?: allowed[displayName(resolver, uri)?.substringAfterLast('.', "")?.lowercase()]
        return type?.lowercase()?.takeIf { it in allowed.values }
    }

    /** Size in bytes, or -1 when it can't be read. */
    fun sizeOf(resolver: ContentResolver, uri: Uri): Long =
        column(resolver, uri, OpenableColumns.SIZE)?.toLongOrNull()
            ?: if (uri.scheme == ContentResolver.SCHEME_FILE) File(uri.path.orEmpty()).length()
            else runCatching { resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } }.getOrNull() ?: -1L

    /**
     * Falls back to the URI's last path segment when the provider has no display name.
     */
    fun displayName(resolver: ContentResolver, uri: Uri): String? =
        column(resolver, uri, OpenableColumns.DISPLAY_NAME) ?: uri.lastPathSegment

    /** Pixel width and height from the image's header; nulls when it can't be decoded. */
    fun imageSize(resolver: ContentResolver, uri: Uri): Pair<Int?, Int?> {
        // inJustDecodeBounds reads only the header and allocates no pixels. On failure outWidth
        // and outHeight stay non-positive and become null.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        runCatching { resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } }
        return opts.outWidth.takeIf { it > 0 } to opts.outHeight.takeIf { it > 0 }
    }

    fun videoInfo(context: Context, uri: Uri): VideoInfo {
        // The retriever holds native resources, hence the release in finally on every path.
        val r = MediaMetadataRetriever()
        try {
            r.setDataSource(context, uri)
            fun num(key: Int) = r.extractMetadata(key)?.toLongOrNull()
            // getFrameAtTime takes microseconds, so 0 is the first frame. The current time in the
            // name keeps a new cover from overwriting an earlier one in the cache.
            val cover = r.getFrameAtTime(0)?.let { frame ->
                File(context.cacheDir, "cover_${System.currentTimeMillis()}.jpg").also { f ->
                    f.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                }
            }
            return VideoInfo(
                num(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt(),
                num(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt(),
                num(MediaMetadataRetriever.METADATA_KEY_DURATION)?.let { it / 1000.0 },
                cover,
            )
        } catch (e: Exception) {
            return VideoInfo(null, null, null, null)
        } finally {
            runCatching { r.release() }
        }
    }

    /**
     * Queries a single column and reads the first row. No row, a SQL null or any query exception
     * gives null.
     */
    private fun column(resolver: ContentResolver, uri: Uri, name: String): String? = runCatching {
        resolver.query(uri, arrayOf(name), null, null, null)?.use { c ->
            if (c.moveToFirst() && !c.isNull(0)) c.getString(0) else null
        }
    }.getOrNull()
}
