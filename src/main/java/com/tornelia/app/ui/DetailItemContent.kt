/*
 * Renders the header of a post detail screen from one PostDetail: the title, optional body text,
 * an author row and a row of like, collect and comment counters. Every displayed value, including
 * the liked and collected states, is read from detail. The view model serves only as the target of
 * the like and collect taps. After a tap, icons and counts change only when the caller recomposes
 * this function with an updated detail.
 */
package com.tornelia.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.tornelia.app.data.model.PostDetail
import com.tornelia.app.ui.theme.CollectAmber
import com.tornelia.app.ui.theme.LikeRed
import com.tornelia.app.util.formatTime

/**
 * Holds no remembered state, so each recomposition shows exactly the detail it is given.
 */
@Composable
fun DetailItemContent(detail: PostDetail, model: DetailViewModel) {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(
            detail.title,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        // Null, empty and whitespace-only content all skip both the spacer and the text, so the
        // title is followed directly by the 12 dp gap before the author row.
        if (!detail.content.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                detail.content,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(detail.author.avatar_url, 36.dp, detail.author.nickname)
            Spacer(modifier = Modifier.width(8.dp))
            // The weight gives this column all the width left after the 36 dp avatar and 8 dp
            // spacer, which pushes the view count to the row's right end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    detail.author.nickname,
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    formatTime(detail.created_at),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Shows the raw count with a fixed suffix and no abbreviation, so a large count widens
            // this label and narrows the weighted author column.
            Text(
                "${detail.view_count} 次浏览",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Shape and tint switch together on detail.liked: true gives the filled heart in
            // LikeRed, and false gives the outline in onSurfaceVariant.
            Icon(
                if (detail.liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                contentDescription = "点赞",
                tint = if (detail.liked) LikeRed else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .size(24.dp)
                    .clickable { model.toggleLike() }
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text("${detail.like_count}", style = MaterialTheme.typography.bodyMedium)
            Spacer(modifier = Modifier.width(24.dp))
            // Follows the same pattern as the like icon, keyed on detail.collected, with
            // CollectAmber as the active tint.
            Icon(
                if (detail.collected) Icons.Filled.Star else Icons.Outlined.StarBorder,
                contentDescription = "收藏",
                tint = if (detail.collected) CollectAmber else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .size(24.dp)
                    .clickable { model.toggleCollect() }
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text("${detail.collect_count}", style = MaterialTheme.typography.bodyMedium)
            Spacer(modifier = Modifier.width(24.dp))
            // Display only: it has no click handler, and its null contentDescription marks it as
            // decorative for accessibility services, leaving the adjacent count as the readable
            // value.
            Icon(
                Icons.Outlined.ChatBubbleOutline,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(22.dp)
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text("${detail.comment_count}", style = MaterialTheme.typography.bodyMedium)
        }
    }
}
