/*
 * Renders the post-publishing form: the user picks image or video mode, chooses media, types a
 * title and body, then taps publish. All form data lives in PublishViewModel and is read back as
 * one state object, so every control is drawn from that state and every edit goes through a
 * view-model call. The media pickers are chosen per call by API level: the system photo picker on
 * API 33 and later, and document or content pickers below that. While an upload runs, most inputs
 * are disabled and the remove buttons are hidden. When the view model reports a created post id,
 * the screen clears it and hands it to onCreated.
 */
package com.tornelia.app.ui

import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.tornelia.app.util.MediaUtils

@Composable
fun PublishScreen(onCreated: (Long) -> Unit) {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so the form
    // state outlives recomposition and configuration changes.
    val vm: PublishViewModel = viewModel()
    // Every new state emitted by the view model recomposes the whole form.
    val state by vm.state.collectAsState()

    // The effect is keyed on createdPostId, so it runs once per new id. consumeCreated is called
    // before onCreated, so a freshly composed screen does not report the same post again.
    // Resetting the id to null restarts the effect, and the null check then does nothing.
    LaunchedEffect(state.createdPostId) {
        state.createdPostId?.let {
            vm.consumeCreated()
            onCreated(it)
        }
    }

    // 图片多选
    val pickImages33 = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 9)
    ) { vm.addImages(it) }
    // OpenMultipleDocuments takes no maximum count, so the 9-item limit of the launcher above
    // applies only on API 33 and later. Both launchers feed the same addImages call.
    val pickImagesLegacy = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { vm.addImages(it) }

    // 视频单选
    val pickVideo33 = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) vm.setVideo(uri) }
    // GetContent and PickVisualMedia both return null when the user cancels, which is why setVideo
    // is only reached with a real Uri.
    val pickVideoLegacy = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> if (uri != null) vm.setVideo(uri) }

    // TIRAMISU is API 33. On that level and above, the photo picker is restricted to images; below
    // it, the document picker is filtered by the MIME pattern.
    fun launchImages() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pickImages33.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            )
        } else {
            pickImagesLegacy.launch(arrayOf("image/*"))
        }
    }

    fun launchVideo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pickVideo33.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)
            )
        } else {
            pickVideoLegacy.launch("video/*")
        }
    }

    // The Scaffold's inner padding is applied before verticalScroll, so content starts below the
    // top bar. The 16dp padding after it sits inside the scrolling area.
    Scaffold(topBar = { PublishTopBar() }) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            // Mode is a plain string compared with "image" and "video". The chips are disabled
            // during an upload, so the mode cannot switch while media is being sent.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = state.mode == "image",
                    onClick = { vm.setMode("image") },
                    label = { ImageModeLabel() },
                    enabled = !state.uploading,
                )
                FilterChip(
                    selected = state.mode == "video",
                    onClick = { vm.setMode("video") },
                    label = { VideoModeLabel() },
                    enabled = !state.uploading,
                )
            }

            Spacer(Modifier.height(12.dp))

            // Any mode other than "image" falls through to the video branch.
            if (state.mode == "image") {
                // 图片网格
                state.images.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { uri ->
                            Box(modifier = Modifier.size(104.dp)) {
                                AsyncImage(
                                    model = uri,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(MaterialTheme.colorScheme.surfaceVariant),
                                    contentScale = ContentScale.Crop,
                                )
                                // The remove button is hidden while uploading, so the image list
                                // cannot change under a running upload.
                                if (!state.uploading) {
                                    Surface(
                                        modifier = Modifier
                                            .align(Alignment.TopEnd)
                                            .padding(4.dp)
                                            .size(22.dp),
                                        shape = CircleShape,
                                        color = Color.Black.copy(alpha = 0.55f),
                                    ) { ImageRemoveIcon(vm, uri) }
                                }
                            }
                        }
                        // This pads a short row out to three cells. For example, 7 images chunk
                        // into rows of 3, 3 and 1, and the last row gets two empty 104dp spacers.
                        repeat(3 - row.size) { Spacer(Modifier.size(104.dp)) }
                    }
                    Spacer(Modifier.height(8.dp))
                }
                // The button is disabled once 9 images are chosen. It is also disabled during an
                // upload.
                OutlinedButton(
                    onClick = { launchImages() },
                    enabled = !state.uploading && state.images.size < 9,
                ) { AddImagesLabel(state) }
            } else {
                // Without a video, only the pick button shows. Once a video is set, a 200dp
                // preview replaces it.
                if (state.video == null) {
                    OutlinedButton(
                        onClick = { launchVideo() },
                        enabled = !state.uploading,
                    ) { PickVideoLabel() }
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(200.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.Black)
                    ) {
                        // The cover is null both while the video is still being parsed and after
                        // extraction failed. The videoLoading flag decides which of the two
                        // messages is shown.
                        val cover = state.videoInfo?.coverFile
                        if (cover != null) {
                            AsyncImage(
                                model = cover,
                                contentDescription = "视频封面",
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Fit,
                            )
                        } else {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    if (state.videoLoading) "正在解析视频…" else "封面提取失败（发布时将不带封面）",
                                    color = Color.White,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                        // The size and duration badge appears only after videoInfo exists;
                        // VideoInfoText then handles the fields that are individually missing.
                        val info = state.videoInfo
                        if (info != null) {
                            Surface(
                                modifier = Modifier
                                    .align(Alignment.BottomStart)
                                    .padding(8.dp),
                                shape = RoundedCornerShape(4.dp),
                                color = Color.Black.copy(alpha = 0.55f),
                            ) {
                                VideoInfoText(info)
                            }
                        }
                        if (!state.uploading) {
                            Surface(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(6.dp)
                                    .size(26.dp),
                                shape = CircleShape,
                                color = Color.Black.copy(alpha = 0.55f),
                            ) { VideoRemoveIcon(vm) }
                        }
                    }
                }
            }

            // The title and body fields pass every edit straight to the view model. The counters
            // show the lengths against 100 and 5000 but do not enforce them on this screen.
            Spacer(Modifier.height(16.dp))

            // 标题
            OutlinedTextField(
                value = state.title,
                onValueChange = vm::setTitle,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.uploading,
                label = { TitleLabel() },
                supportingText = { TitleSupportingText(state) },
                singleLine = true,
            )

            Spacer(Modifier.height(8.dp))

            // 正文
            OutlinedTextField(
                value = state.content,
                onValueChange = vm::setContent,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.uploading,
                label = { ContentLabel() },
                supportingText = { ContentSupportingText(state) },
                singleLine = false,
                minLines = 4,
            )

            Spacer(Modifier.height(16.dp))

            // 进度
            if (state.uploading || state.files.isNotEmpty()) {
                // The progress block shows while uploading and also whenever files is non-empty,
                // so per-file results stay visible after an upload ends. The overall value is a 0
                // to 1 fraction, and toInt truncates it, so 0.456 displays as 45%.
                Text(
                    "上传进度 ${(state.overall * 100).toInt()}%",
                    style = MaterialTheme.typography.labelMedium
                )
                Spacer(Modifier.height(4.dp))
                LinearProgressIndicator(progress = state.overall, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                // There is one row per file. weight(1f) gives the name all the width left after
                // the status text, and long names are cut to one line with an ellipsis.
                state.files.forEach { f ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Text(
                            f.name,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        // A finished file shows a completion label in the primary color instead of
                        // its percentage.
                        Text(
                            if (f.done) "已完成" else "${(f.fraction * 100).toInt()}%",
                            color = if (f.done) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
            }

            // Any error message from the view model is shown just above the publish button.
            state.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
            }

            // The button only triggers publish; checks on the form's contents are left to the view
            // model. It is disabled during an upload, so a second publish cannot start.
            Button(
                onClick = { vm.publish() },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = !state.uploading,
            ) { PublishButtonLabel(state) }

            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * TopAppBar is still marked experimental in Material 3, hence the opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PublishTopBar() = TopAppBar(title = { Text("发布笔记") })

@Composable
private fun ImageModeLabel() = Text("图文")

@Composable
private fun VideoModeLabel() = Text("视频")

/**
 * Removal is by Uri value, so the tapped cell's Uri is captured per image.
 */
@Composable
private fun ImageRemoveIcon(vm: PublishViewModel, uri: Uri) =
    IconButton(onClick = { vm.removeImage(uri) }) { Icon(Icons.Default.Close, "移除图片", tint = Color.White) }

/**
 * Shows the current image count against the 9-image limit that the add button enforces.
 */
@Composable
private fun AddImagesLabel(state: PublishViewModel.State) = Text("添加图片（${state.images.size}/9）")

@Composable
private fun PickVideoLabel() = Text("选择视频")

/** Size and duration, each only when the platform gave it. */
@Composable
private fun VideoInfoText(info: MediaUtils.VideoInfo) {
    // The resolution text is built only when both width and height are known; with either missing,
    // it is omitted.
    val size = if (info.width != null && info.height != null) "${info.width}×${info.height}" else null
    // Seconds are truncated and shown as minutes:seconds without an hour field. For example, 125.7
    // becomes "2:05" and 3725 becomes "62:05".
    val duration = info.durationSec?.let { "%d:%02d".format(it.toInt() / 60, it.toInt() % 60) }
    // Missing parts are dropped and the rest are joined with " · ". When neither size nor duration
    // is known, a fallback message is shown instead of empty text.
    Text(
        listOfNotNull(size, duration).joinToString(" · ").ifEmpty { "未能读取视频信息" },
        color = Color.White,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
}

/**
 * Clearing the video returns the video branch to showing the pick button.
 */
@Composable
private fun VideoRemoveIcon(vm: PublishViewModel) =
    IconButton(onClick = { vm.clearVideo() }) { Icon(Icons.Default.Close, "移除视频", tint = Color.White) }

@Composable
private fun TitleLabel() = Text("标题")

/**
 * Counts characters of the current title against 100.
 */
@Composable
private fun TitleSupportingText(state: PublishViewModel.State) = Text("${state.title.length}/100")

@Composable
private fun ContentLabel() = Text("正文（选填）")

/**
 * Counts characters of the current body against 5000.
 */
@Composable
private fun ContentSupportingText(state: PublishViewModel.State) = Text("${state.content.length}/5000")

/**
 * While uploading, the button label repeats the same truncated overall percentage as the progress
 * text.
 */
@Composable
private fun PublishButtonLabel(state: PublishViewModel.State) =
    Text(if (state.uploading) "上传中 ${(state.overall * 100).toInt()}%" else "发布")
