package com.tornelia.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** Detach the listener and release the ExoPlayer when the effect is disposed. */
class PlayerDisposable(
    private val exo: ExoPlayer,
    private val listener: MediaListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Detach first; after release the player must not be used again.
        exo.removeListener(listener)
        exo.release()
    }
}
