/*
 * Renders a comment input area with an optional reply header, a multi-line text field and a send
 * button. The reply target and the sending flag come from the view model's state. The typed text
 * is held in a MutableState owned by the caller. Pressing send hands the text to the model and
 * clears the field right away. Clearing the reply target also goes through the model.
 */
package com.tornelia.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.tornelia.app.R

@Composable
private fun DetailScreenInputContent(
    state: State<DetailViewModel.State>,
    model: DetailViewModel,
    input: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        val replyTo = state.value.replyTo
        // The header shows only while a reply target is set. Its close button removes the target
        // by calling setReplyTo(null).
        if (replyTo != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f lets the name fill the row, pushing the close button to the end.
                Text(
                    text = "回复 @${replyTo.author.nickname}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.weight(1f),
                )

                IconButton(
                    modifier = Modifier.size(24.dp),
                    onClick = { model.setReplyTo(null) },
                ) {
                    Icon(
                        painterResource(R.drawable.round_close_36),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                    )
                }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = input.value,
                onValueChange = {
                    if (it.length <= 1000) {
                        // An edit that would exceed 1000 characters is dropped whole, not
                        // truncated, so pasting 1001 characters leaves the previous text
                        // unchanged.
                        input.value = it
                    }
                },
                modifier = Modifier.weight(1f),
                placeholder = { Text("与文章进行交流中…") },
                singleLine = false,
                maxLines = 3,
            )

            Spacer(Modifier.width(8.dp))

            // The button is enabled only for non-blank text while no send is running, so input of
            // just spaces cannot be sent. The field is cleared as soon as sendComment returns.
            Button(
                onClick = {
                    model.sendComment(input.value)
                    input.value = ""
                },
                enabled = input.value.isNotBlank() && !state.value.sending,
            ) { DetailScreenSendLabel(state) }
        }
    }
}

@Composable
private fun DetailScreenSendLabel(state: State<DetailViewModel.State>) {
    // A spinner replaces the label while sending is true, the same flag that disables the button.
    if (state.value.sending) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("发送")
}
