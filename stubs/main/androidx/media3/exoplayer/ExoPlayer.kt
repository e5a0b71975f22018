// Stand-in for androidx.media3's ExoPlayer (not on any registry here), a video decoder: a plain
// player that keeps the surface and media item it is given and tells its listeners of the state
// changes that prepare, play and release make. It decodes nothing.
package androidx.media3.exoplayer

import android.content.Context
import android.view.Surface
import androidx.media3.common.MediaItem
import androidx.media3.common.Player

interface RenderersFactory

@Suppress("UNUSED_PARAMETER")
class DefaultRenderersFactory(context: Context) : RenderersFactory {
    // Nothing is decoded here, so there is no decoder to fall back from.
    fun setEnableDecoderFallback(enableDecoderFallback: Boolean) = this
}

interface ExoPlayer : Player {
    @Suppress("UNUSED_PARAMETER")
    class Builder(context: Context, renderersFactory: RenderersFactory) {
        fun build(): ExoPlayer = StandInPlayer()
    }
}

private class StandInPlayer : ExoPlayer {
    private val listeners = mutableListOf<Player.Listener>()
    private var surface: Surface? = null
    private var mediaItem: MediaItem? = null
    private var state = Player.STATE_IDLE

    override fun setVideoSurface(surface: Surface?) {
        this.surface = surface
    }

    override fun setMediaItem(mediaItem: MediaItem) {
        this.mediaItem = mediaItem
    }

    override fun addListener(listener: Player.Listener) {
        listeners += listener
    }

    override fun prepare() = moveTo(if (mediaItem == null) Player.STATE_IDLE else Player.STATE_BUFFERING)

    override fun play() = moveTo(if (state == Player.STATE_IDLE || surface == null) state else Player.STATE_READY)

    override fun release() {
        moveTo(Player.STATE_IDLE)
        listeners.clear()
        surface = null
    }

    private fun moveTo(newState: Int) {
        if (newState == state) return
        state = newState
        listeners.toList().forEach { it.onPlaybackStateChanged(newState) }
    }
}
