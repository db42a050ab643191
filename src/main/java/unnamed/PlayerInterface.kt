/*
 * Declares two playback contracts over similar operations. PlayerInterface reports states through
 * PlayerStateListener and duration through a lambda, while VideoPlayer passes duration and
 * progress to TimeListener. Both hand track lists to AudioTrackInfoCallback and
 * SubtitleTrackCallback, and TrackInfo pairs a track's id and name with its index.
 */
package unnamed

import ru.dienet.wolfy.tv.appcore.video.callbacks.AudioTrackInfoCallback
import ru.dienet.wolfy.tv.appcore.video.callbacks.SubtitleTrackCallback

interface PlayerInterface {
    fun interface PlayerStateListener {
        fun onStateChanged(state: Int)
    }

    fun loadUrl(url: String)
    fun play()
    fun pause()
    fun stop()
    fun release()
    fun seekTo(position: Long)
    fun getCurrentPosition(): Long
    /**
     * The answer comes later through the callback; ExoVideoPlayerTest expects a released player
     * never to call it.
     */
    fun requestDuration(onDurationListener: (Long) -> Unit)
    fun isPlaying(): Boolean
    fun applyResizeMode(mode: String): String
    fun getResizeMode(): String
    fun selectAudioTrackIndex(trackIndex: Int)
    fun selectSubtitleTrackIndex(trackIndex: Int)
    fun setOnAudioTrackInfoListener(listener: AudioTrackInfoCallback?)
    fun setSubtitleTrackListener(listener: SubtitleTrackCallback?)
    fun setEventListener(listener: (String?) -> Unit)
}

interface VideoPlayer {
    fun load(url: String)
    fun onResume()
    fun pause()
    fun stop()
    fun release()
    fun seekTo(position: Long)
    fun getCurrentPosition(): Long
    fun fetchDuration(durationListener: TimeListener)
    fun isPlaying(): Boolean
    fun applyResizeMode(resizeMode: String): String
    fun getResizeMode(): String
    fun setAudioTrack(track: Int)
    fun setSubtitleTrack(id: Int)
    fun setOnAudioTrackInfoListener(listener: AudioTrackInfoCallback?)
    fun setSubtitleTrackListener(listener: SubtitleTrackCallback?)
    fun setProgressListener(progressListener: TimeListener)
}

/**
 * time is nullable, so a listener has to handle calls that carry no value.
 */
fun interface TimeListener {
    fun onTimeChanged(time: Long?)
}

data class TrackInfo(val id: Int, val name: String, val index: Int)
