package com.tornelia.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.traceEventEnd
import com.tornelia.app.data.model.CommentObj
import com.tornelia.app.data.model.UserObj

/** Renders one comment row: composes [CommentRow] for items. */
class CommentItemContent(
    private val items: List<*>,
    private val me: UserObj?,
    private val vm: DetailViewModel,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Only when the caller left the scope bits unset does the composer compare scope itself.
        if (changed and 0xe == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if (changed and 0x70 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skips the whole row only when the combined bits match and the composer permits skipping.
        if (dirty and 0x2db == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)",
                )
            }
            // Throws ClassCastException if the element at index is not a CommentObj.
            val item = items[index] as CommentObj
            val itemChanged = dirty and 0xe
            composer.startReplaceableGroup(814260226)
            sourceInformation(composer, "C*206@10571L20,207@10632L26,203@10426L258:DetailScreen.kt#xn2z1j")
            // With me null the left side is null, so this is false unless item.author.id is also
            // null.
            val mine = me?.id == item.author.id
            // Callbacks are remembered per `vm` and `item`, so the row gets the same instances across recompositions.
            composer.startReplaceableGroup(-1913391789)
            sourceInformation(composer, "CC(remember):DetailScreen.kt#9igjgp")
            // A different vm instance or a changed item rebuilds the callback; otherwise the
            // remembered one is reused.
            val replyInvalid = composer.changedInstance(vm) or
                (((itemChanged and 0x70) xor 0x30) > 32 && composer.changed(item) || (itemChanged and 0x30) == 32)
            val rememberedReply = composer.rememberedValue()
            // Composer.Empty means nothing is stored yet, so the first composition always creates
            // the callback.
            val replyValue = if (!replyInvalid && rememberedReply !== Composer.Empty) {
                rememberedReply
            } else {
                val created: () -> Unit = { vm.comments.onReplyCommit(item) }
                composer.updateRememberedValue(created)
                created
            }
            @Suppress("UNCHECKED_CAST")
            val onReply = replyValue as () -> Unit
            composer.endReplaceableGroup()
            // A separate group from the reply callback gives each remembered lambda its own slot.
            composer.startReplaceableGroup(-1913389831)
            sourceInformation(composer, "CC(remember):DetailScreen.kt#9igjgp")
            val likeInvalid = composer.changedInstance(vm) or
                (((itemChanged and 0x70) xor 0x30) > 32 && composer.changed(item) || (itemChanged and 0x30) == 32)
            val rememberedLike = composer.rememberedValue()
            val likeValue = if (!likeInvalid && rememberedLike !== Composer.Empty) {
                rememberedLike
            } else {
                val created: () -> Unit = { vm.comments.onLike(item) }
                composer.updateRememberedValue(created)
                created
            }
            @Suppress("UNCHECKED_CAST")
            val onLike = likeValue as () -> Unit
            composer.endReplaceableGroup()
            // Passes item's change bits, shifted, as CommentRow's changed flags.
            CommentRow(
                item,
                mine,
                onReply,
                onLike,
                composer,
                itemChanged shr 3 and 0xe,
            )
            // Closes the group opened before the callbacks; start and end calls must stay paired.
            composer.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
