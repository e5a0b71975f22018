/*
 * Listens to a media3 player and forwards its errors and playback state changes to the owning
 * module as log lines through emitLog.
 */
package expo.modules.gopro

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class GoProModuleVideoPreviewListener(
  private val owner: GoProModule,
) : Player.Listener {
  override fun onPlayerError(error: PlaybackException) {
    // The message is cut to its first 60 characters, and a null message prints as null.
    owner.emitLog("ExoPlayer error: ${error.errorCodeName} ${error.message?.take(60)}")
  }
  override fun onPlaybackStateChanged(playbackState: Int) {
    // Unknown state codes fall back to a question mark form, so 7 logs as ?(7).
    val s = when (playbackState) {
      Player.STATE_IDLE -> "IDLE"
      Player.STATE_BUFFERING -> "BUFFERING"
      Player.STATE_READY -> "READY"
      Player.STATE_ENDED -> "ENDED"
      else -> "?($playbackState)"
    }
    owner.emitLog("ExoPlayer state: $s")
  }
}
