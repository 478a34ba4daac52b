/*
 * Holds the compose screen's draft and upload progress in a single StateFlow and turns that draft
 * into a created post. Setters edit the draft. publish checks it, then doPublish uploads each
 * file: it asks the API for a presigned target and streams the file through a ProgressRequestBody
 * with Uploader.put, collecting one MediaReq per upload. It then calls createPost with those
 * MediaReqs. Byte progress is written into State.files and State.overall as it happens, and any
 * exception ends in State.error with uploading cleared. Images go one after another in list order;
 * a video goes before its cover.
 */
package com.tornelia.app.ui

import android.app.Application
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tornelia.app.data.ApiException
import com.tornelia.app.data.model.CreatePostRequest
import com.tornelia.app.data.model.MediaReq
import com.tornelia.app.data.model.PresignRequest
import com.tornelia.app.data.remote.ApiClient
import com.tornelia.app.upload.ProgressRequestBody
import com.tornelia.app.upload.Uploader
import com.tornelia.app.util.MediaUtils
import com.tornelia.app.util.Urls
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 发布页：
 *  - 上传：presign 拿直传地址，OkHttp 流式 PUT，进度上报；图片按原顺序依次传，视频本体 → (封面)
 */
class PublishViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * An immutable snapshot: every change goes through _state.update with copy, so collectors
     * always receive a new value. overall is bytes sent divided by total bytes to send.
     */
    data class State(
        val mode: String = "image",            // image / video
        val images: List<Uri> = emptyList(),
        val video: Uri? = null,
        val videoInfo: MediaUtils.VideoInfo? = null,
        val videoLoading: Boolean = false,
        val title: String = "",
        val content: String = "",
        val uploading: Boolean = false,
        val files: List<FileProgress> = emptyList(),
        val overall: Float = 0f,               // 0..1 总进度
        val error: String? = null,
        val createdPostId: Long? = null
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Read from the Application on each access, so the ViewModel never holds an Activity context.
     */
    private val resolver: ContentResolver get() = getApplication<Application>().contentResolver

    fun setMode(mode: String) { _state.update { it.copy(mode = mode, error = null) } }

    /**
     * Text over the limit is dropped, not truncated, so the field keeps its previous value.
     * publish checks the same limits again.
     */
    fun setTitle(t: String) { if (t.length <= 100) _state.update { it.copy(title = t) } }
    fun setContent(c: String) { if (c.length <= 5000) _state.update { it.copy(content = c) } }

    fun addImages(uris: List<Uri>) {
        if (uris.isEmpty()) return
        // Failures are swallowed, so a URI whose provider refuses a persistable grant is still
        // added and is readable only while the current grant lasts.
        uris.forEach { runCatching { resolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) } }
        _state.update { st ->
            val merged = (st.images + uris).distinct().take(9)
            st.copy(images = merged, error = null)
        }
    }

    fun removeImage(uri: Uri) { _state.update { it.copy(images = it.images - uri) } }

    fun setVideo(uri: Uri) {
        runCatching { resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        // Old info is cleared and the loading flag set before the background probe starts, so
        // metadata from a previously chosen video is never shown for this one.
        _state.update { it.copy(video = uri, videoInfo = null, videoLoading = true, error = null) }
        viewModelScope.launch {
            val info = withContext(Dispatchers.IO) { MediaUtils.videoInfo(getApplication(), uri) }
            // Kept only while this video is still the chosen one; a later pick or clear wins.
            _state.update { if (it.video != uri) it else it.copy(videoInfo = info, videoLoading = false) }
        }
    }

    fun clearVideo() { _state.update { it.copy(video = null, videoInfo = null) } }

    /**
     * Resets everything, including the draft, back to defaults once the caller has handled
     * createdPostId.
     */
    fun consumeCreated() { _state.update { State() } }

    fun publish() {
        val s = _state.value
        // Ignores taps while an upload is running.
        if (s.uploading) return
        // 前置校验
        val err = when {
            s.title.isBlank() -> "请填写标题"
            s.title.length > 100 -> "标题不能超过100字"
            s.content.length > 5000 -> "正文不能超过5000字"
            s.mode == "image" && s.images.isEmpty() -> "请至少选择1张图片"
            s.mode == "image" && s.images.size > 9 -> "最多选择9张图片"
            s.mode == "video" && s.video == null -> "请选择视频"
            else -> null
        }
        if (err != null) { _state.update { it.copy(error = err) }; return }

        // Validation runs on the caller's thread. The upload runs in viewModelScope, so it is
        // cancelled when the ViewModel is cleared.
        viewModelScope.launch { doPublish() }
    }

    private suspend fun doPublish() {
        // The draft is snapshotted here, so edits made during the upload do not change what is
        // sent.
        val s = _state.value
        _state.update { it.copy(uploading = true, error = null, overall = 0f, files = emptyList()) }
        try {
            val mediaReqs = mutableListOf<MediaReq>()
            if (s.mode == "image") {
                uploadImages(s.images, mediaReqs)
            } else {
                uploadVideo(s, mediaReqs)
            }

            // Reached only after every upload succeeds, and media keeps the upload order. Blank
            // content is sent as null.
            val created = ApiClient.api.createPost(
                CreatePostRequest(
                    title = s.title.trim(),
                    content = s.content.trim().ifBlank { null },
                    type = s.mode,
                    media = mediaReqs
                )
            )
            _state.update { it.copy(uploading = false, overall = 1f, createdPostId = created.id) }
        } catch (e: Exception) {
            // Shows the exception's own message when it has one, otherwise generic retry text;
            // this includes the null assertion on a presigned URL.
            _state.update { it.copy(uploading = false, error = e.message ?: "发布失败，请重试") }
        }
    }

    private suspend fun uploadImages(uris: List<Uri>, out: MutableList<MediaReq>) {
        data class Task(val uri: Uri, val name: String, val mime: String, val size: Long)

        // Every image is checked (type, readable size, at most 20MB) before any network call; the
        // first failure throws with its 1-based position.
        val tasks = uris.mapIndexed { i, u ->
            val mime = MediaUtils.mimeOf(resolver, u, false)
                ?: throw ApiException(0, "第${i + 1}张图片格式不支持（仅限 jpg/png/webp/gif）")
            val size = MediaUtils.sizeOf(resolver, u)
            if (size <= 0) throw ApiException(0, "第${i + 1}张图片无法读取")
            if (size > 20L * 1024 * 1024) throw ApiException(0, "第${i + 1}张图片超过20MB限制")
            Task(u, MediaUtils.displayName(resolver, u) ?: "图片${i + 1}", mime, size)
        }
        // Keeps the divisor non-zero for the progress fractions below.
        val total = tasks.sumOf { it.size }.coerceAtLeast(1L)
        var doneBytes = 0L
        // One FileProgress per task, so list index i matches task i.
        _state.update { it.copy(files = tasks.map { t -> FileProgress(t.name) }) }

        for ((i, task) in tasks.withIndex()) {
            val pres = ApiClient.api.presign(
                PresignRequest("image", task.name, task.mime, task.size)
            )
            val wh = withContext(Dispatchers.IO) { MediaUtils.imageSize(resolver, task.uri) }
            val body = ProgressRequestBody(task.size, task.mime,
                open = { resolver.openInputStream(task.uri) ?: throw ApiException(0, "无法读取 ${task.name}") },
                onProgress = { p, t ->
                    val overall = (doneBytes + p).toFloat() / total
                    _state.update { st ->
                        val files = st.files.toMutableList()
                        // The index is checked because consumeCreated can replace files with an
                        // empty list while the upload runs.
                        if (i < files.size) files[i] = files[i].copy(fraction = p.toFloat() / t.coerceAtLeast(1L))
                        st.copy(files = files, overall = overall)
                    }
                }
            )
            Uploader.put(Urls.fix(pres.upload_url)!!, pres.headers, body)
            // Advanced only after put returns, so the next image's progress starts from the
            // completed bytes.
            doneBytes += task.size
            _state.update { st ->
                val files = st.files.toMutableList()
                if (i < files.size) files[i] = files[i].copy(fraction = 1f, done = true)
                st.copy(files = files, overall = doneBytes.toFloat() / total)
            }
            // Pixel size is read from the local file before upload and sent alongside the storage
            // key.
            out.add(MediaReq(pres.key, "image", wh.first, wh.second))
        }
    }

    private suspend fun uploadVideo(s: State, out: MutableList<MediaReq>) {
        val uri = s.video ?: throw ApiException(0, "请选择视频")
        val mime = MediaUtils.mimeOf(resolver, uri, true)
            ?: throw ApiException(0, "视频格式不支持（仅限 mp4/mov）")
        val size = MediaUtils.sizeOf(resolver, uri)
        if (size <= 0) throw ApiException(0, "视频无法读取")
        if (size > 100L * 1024 * 1024) throw ApiException(0, "视频超过100MB限制")
        val info = s.videoInfo
        // A cover is used only if the probed file still exists and is non-empty; otherwise the
        // video is posted with cover_key null.
        val cover = info?.coverFile?.takeIf { it.exists() && it.length() > 0 }
        val coverSize = cover?.length() ?: 0L

        // The cover counts toward the total: a 90MB video with a 1MB cover shows overall 90/91 ≈
        // 0.99 when the video finishes.
        val total = (size + coverSize).coerceAtLeast(1L)
        var done = 0L
        // UI 文件列表：视频本体 + 封面
        val files = mutableListOf(FileProgress(MediaUtils.displayName(resolver, uri) ?: "视频"))
        if (cover != null) files.add(FileProgress("视频封面"))
        _state.update { it.copy(files = files) }

        // 视频本体
        val pres = ApiClient.api.presign(
            PresignRequest("video", files[0].name, mime, size)
        )
        val body = ProgressRequestBody(size, mime,
            open = { resolver.openInputStream(uri) ?: throw ApiException(0, "无法读取视频") },
            onProgress = { p, _ ->
                _state.update { st ->
                    val fl = st.files.toMutableList()
                    // The fraction divides by the known file size rather than the total passed to
                    // the callback.
                    if (fl.isNotEmpty()) fl[0] = fl[0].copy(fraction = p.toFloat() / size.coerceAtLeast(1L))
                    st.copy(files = fl, overall = (p.toFloat() / total))
                }
            }
        )
        Uploader.put(Urls.fix(pres.upload_url)!!, pres.headers, body)
        done += size
        _state.update { st ->
            val fl = st.files.toMutableList()
            if (fl.isNotEmpty()) fl[0] = fl[0].copy(fraction = 1f, done = true)
            st.copy(files = fl, overall = done.toFloat() / total)
        }

        // 封面
        var coverKey: String? = null
        if (cover != null) {
            // The cover is always declared as image/jpeg, regardless of the file's name.
            val cp = ApiClient.api.presign(PresignRequest("cover", cover.name, "image/jpeg", coverSize))
            val cb = ProgressRequestBody(coverSize, "image/jpeg",
                open = { cover.inputStream() },
                onProgress = { p, _ ->
                    _state.update { st ->
                        val fl = st.files.toMutableList()
                        if (fl.size > 1) fl[1] = fl[1].copy(fraction = p.toFloat() / coverSize.coerceAtLeast(1L))
                        st.copy(files = fl, overall = (done + p).toFloat() / total)
                    }
                }
            )
            Uploader.put(Urls.fix(cp.upload_url)!!, cp.headers, cb)
            coverKey = cp.key
            _state.update { st ->
                val fl = st.files.toMutableList()
                if (fl.size > 1) fl[1] = fl[1].copy(fraction = 1f, done = true)
                // Forced to exactly 1 once the last file is done.
                st.copy(files = fl, overall = 1f)
            }
        }

        out.add(
            MediaReq(
                key = pres.key,
                kind = "video",
                width = info?.width?.takeIf { it > 0 },
                height = info?.height?.takeIf { it > 0 },
                duration = info?.durationSec,
                cover_key = coverKey
            )
        )
    }
}
