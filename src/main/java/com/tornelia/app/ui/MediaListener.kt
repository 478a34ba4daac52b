/*
 * Forwards each Media3 is-playing change into a Compose MutableState that the UI reads.
 */
package com.tornelia.app.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

/** Mirror playback state into Compose state. */
class MediaListener internal constructor(
    private val playingState: MutableState<Boolean>,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Writing this state recomposes any composable that reads it.
        playingState.value = isPlaying
    }
}
