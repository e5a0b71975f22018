// Stand-in for androidx.media3 (not on any registry here), a video decoder: the members the
// modules call. The player it builds decodes nothing (see ExoPlayer.kt).
package androidx.media3.common

import android.view.Surface

interface Player {
    fun setVideoSurface(surface: Surface?)

    fun setMediaItem(mediaItem: MediaItem)

    fun addListener(listener: Listener)

    fun prepare()

    fun play()

    fun release()

    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}

        fun onPlayerError(error: PlaybackException) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}

open class PlaybackException(message: String?, cause: Throwable?, val errorCodeName: String) : Exception(message, cause)

class MediaItem private constructor(val uri: String) {
    companion object {
        @JvmStatic
        fun fromUri(uri: String) = MediaItem(uri)
    }
}
