/*
 * Draws a feed card and the circular avatar it uses. Media addresses pass through Urls.fix, so
 * relative paths from the backend become absolute before Coil's AsyncImage loads them. A click
 * reports only the post id to the caller, who decides what to open.
 */
package com.tornelia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.tornelia.app.data.model.PostCard
import com.tornelia.app.util.Urls

/** 头像：有地址显示图片，否则显示昵称首字。 */
@Composable
fun Avatar(url: String?, size: Dp, name: String) {
    // A null or blank URL gives a null model and the fallback letter.
    val model = Urls.fix(url)
    val avatarModifier = Modifier.size(size).clip(CircleShape)
    if (model != null) {
        AsyncImage(model = model, contentDescription = "头像", modifier = avatarModifier, contentScale = ContentScale.Crop)
    } else {
        Box(avatarModifier.background(MaterialTheme.colorScheme.primaryContainer), contentAlignment = Alignment.Center) {
            // take(1) on an empty nickname gives empty text, not an error.
            Text(name.take(1), color = MaterialTheme.colorScheme.onPrimaryContainer)
        }
    }
}

/** 瀑布流卡片：封面、标题、作者与点赞数；点击打开详情。 */
@Composable
fun PostItem(post: PostCard, onOpen: (Long) -> Unit) {
    Card(Modifier.fillMaxWidth().clickable { onOpen(post.id) }) {
        // The cover box gets its aspect ratio before the image loads, so cards don't jump in
        // height. Each side is raised to at least 1 to avoid dividing by zero. Example: 1080 by
        // 1440 gives 0.75, so the box is a third taller than it is wide, and 0 by 0 gives a
        // square. With a null model the surfaceVariant background fills the box.
        AsyncImage(
            model = Urls.fix(post.cover_url),
            contentDescription = post.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth()
                .aspectRatio(post.cover_width.coerceAtLeast(1).toFloat() / post.cover_height.coerceAtLeast(1))
                .background(MaterialTheme.colorScheme.surfaceVariant)
        )
        Column(Modifier.padding(8.dp)) {
            Text(post.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.size(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(post.author.avatar_url, 18.dp, post.author.nickname)
                Spacer(Modifier.width(4.dp))
                // weight(1f) gives the nickname the remaining width and ellipsizes it, so the like
                // icon and count stay at the right edge.
                Text(
                    post.author.nickname, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall
                )
                Icon(Icons.Outlined.FavoriteBorder, contentDescription = "点赞数", modifier = Modifier.size(14.dp))
                Text("${post.like_count}", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
