/*
 * Stand-in for libVLC's MediaPlayer (see LibVLC.kt). The length and the tracks come from the media,
 * read with android.media.MediaExtractor; the clock is the main looper's. Opening a media announces
 * one track an ESAdded event at a time while buffering goes from 0 to 100, then Playing follows.
 */
package org.videolan.libvlc

import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.SurfaceHolder
import org.videolan.libvlc.interfaces.IVLCVout

class MediaPlayer(val libVlc: LibVLC?, val audioOutput: String?) {
    /**
     * These type numbers are the stub's own, not libVLC's event codes, so only the constant names
     * carry over; there is also no Stopped, TimeChanged or PositionChanged event.
     */
    class Event(val type: Int, val buffering: Float = 0f, val voutCount: Int = 0, val pausable: Boolean = false) {
        companion object {
            const val Opening = 1
            const val Buffering = 2
            const val Playing = 3
            const val Paused = 4
            const val EndReached = 5
            const val EncounteredError = 6
            const val Vout = 7
            const val ESAdded = 8
            const val PausableChanged = 9
        }
    }

    fun interface EventListener {
        fun onEvent(event: Event?)
    }

    class TrackDescription(val id: Int, val name: String)

    class VideoTrack(val width: Int, val height: Int)

    private val handler = Handler(Looper.getMainLooper())
    private var eventListener: EventListener? = null
    private var formats: List<MediaFormat> = emptyList()
    private var announcedTracks = 0
    private var opened = false
    private var pausable = false
    private var clockStart = 0L
    private var timeAtClockStart = 0L
    private var selectedAudioTrack = -1
    private var selectedSpuTrack = -1

    val vlcVout = VideoOutput()
    var media: Media? = null
        private set
    var aspectRatio: String? = null
    var scale = 0f
    var isPlaying = false
        private set
    var isReleased = false
        private set
    var length = 0L
        private set

    /**
     * The media time; a media of unknown length, such as a live stream, has no end.
     */
    val time: Long
        get() {
            val time = if (isPlaying) timeAtClockStart + SystemClock.uptimeMillis() - clockStart else timeAtClockStart
            return if (length > 0) minOf(length, time) else time
        }

    val position: Float
        get() = if (length > 0) time.toFloat() / length else 0f

    val audioTracks: Array<TrackDescription>
        get() = describe("audio/")

    val audioTracksCount: Int
        get() = audioTracks.size

    val audioTrack: Int
        get() = selectedAudioTrack

    val spuTracks: Array<TrackDescription>
        get() = describe("text/", "application/x-subrip")

    val spuTracksCount: Int
        get() = spuTracks.size

    val spuTrack: Int
        get() = selectedSpuTrack

    val currentVideoTrack: VideoTrack?
        get() = announced().firstOrNull { it.mime().startsWith("video/") }
            ?.let { VideoTrack(it.getInteger(MediaFormat.KEY_WIDTH), it.getInteger(MediaFormat.KEY_HEIGHT)) }

    fun setEventListener(listener: EventListener?) {
        eventListener = listener
    }

    /**
     * Reads the media's tracks; a media that cannot be read has none, and play() then fails.
     */
    fun setMedia(media: Media?) {
        stop()
        this.media = media
        formats = emptyList()
        if (media == null) return
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(if (media.uri.scheme == "file") media.uri.path!! else media.uri.toString())
            formats = (0 until extractor.trackCount).map { extractor.getTrackFormat(it) }
        } catch (e: Exception) {
        } finally {
            extractor.release()
        }
        length = formats.maxOfOrNull { if (it.containsKey(MediaFormat.KEY_DURATION)) it.getLong(MediaFormat.KEY_DURATION) / 1000 else 0L } ?: 0L
        // Only a local file can be paused; a network stream cannot.
        pausable = media.uri.scheme == "file"
    }

    fun play() {
        if (media == null || isPlaying) return
        if (formats.isEmpty()) {
            post(Event(Event.EncounteredError))
            return
        }
        if (!opened) {
            opened = true
            post(Event(Event.Opening))
            post(Event(Event.PausableChanged, pausable = pausable))
            post(Event(Event.Buffering, 0f))
            // Each track is announced with its share of the buffering; four steps follow the last.
            val steps = formats.size + 4
            for (step in 1..steps) {
                if (step <= formats.size) {
                    post(Event(Event.ESAdded)) {
                        announcedTracks = step
                        // The first audio track plays unless another was chosen; subtitles stay off.
                        if (selectedAudioTrack == -1 && formats[step - 1].mime().startsWith("audio/")) selectedAudioTrack = step - 1
                    }
                    if (formats[step - 1].mime().startsWith("video/")) post(Event(Event.Vout, voutCount = 1))
                }
                post(Event(Event.Buffering, 100f * step / steps))
            }
        }
        post(Event(Event.Playing)) { startClock() }
    }

    fun pause() {
        if (!isPlaying || !pausable) return
        stopClock()
        post(Event(Event.Paused))
    }

    /**
     * Ends the media, as its end does: the next play() opens it again from the start.
     */
    fun stop() {
        stopClock()
        handler.removeCallbacksAndMessages(null)
        timeAtClockStart = 0
        announcedTracks = 0
        selectedAudioTrack = -1
        selectedSpuTrack = -1
        if (opened) {
            opened = false
            // libVLC reports a stop with a Stopped event; this stub sends EndReached both for a
            // stop and for the media's end.
            post(Event(Event.EndReached))
        }
    }

    fun setTime(time: Long) {
        val playing = isPlaying
        stopClock()
        timeAtClockStart = if (length > 0) time.coerceIn(0, length) else maxOf(0, time)
        if (playing) startClock()
    }

    fun setPosition(position: Float) = setTime((position * length).toLong())

    fun setAudioTrack(id: Int): Boolean = (id == -1 || audioTracks.any { it.id == id }).also { if (it) selectedAudioTrack = id }

    fun setSpuTrack(id: Int): Boolean = (id == -1 || spuTracks.any { it.id == id }).also { if (it) selectedSpuTrack = id }

    /**
     * Nothing is drawn here, so the surfaces need no update.
     */
    fun updateVideoSurfaces() {
    }

    fun release() {
        stop()
        eventListener = null
        isReleased = true
    }

    private val endReached = Runnable { stop() }

    private fun startClock() {
        isPlaying = true
        clockStart = SystemClock.uptimeMillis()
        if (length > 0) handler.postDelayed(endReached, length - timeAtClockStart)
    }

    private fun stopClock() {
        timeAtClockStart = time
        isPlaying = false
        handler.removeCallbacks(endReached)
    }

    private fun post(event: Event, change: () -> Unit = {}) {
        handler.post {
            change()
            eventListener?.onEvent(event)
        }
    }

    private fun announced() = formats.take(announcedTracks)

    private fun MediaFormat.mime() = getString(MediaFormat.KEY_MIME) ?: ""

    /**
     * The announced tracks of a kind, with their index as id, after a "Disable" entry of id -1.
     */
    private fun describe(vararg mimePrefixes: String): Array<TrackDescription> {
        val tracks = announced().withIndex()
            .filter { (_, format) -> mimePrefixes.any { format.mime().startsWith(it) } }
            .map { (index, format) ->
                val language = if (format.containsKey(MediaFormat.KEY_LANGUAGE)) format.getString(MediaFormat.KEY_LANGUAGE) else null
                TrackDescription(index, "Track ${index + 1}" + (language?.let { " - [$it]" } ?: ""))
            }
        return if (tracks.isEmpty()) emptyArray() else (listOf(TrackDescription(-1, "Disable")) + tracks).toTypedArray()
    }

    class VideoOutput : IVLCVout {
        private val callbacks = LinkedHashSet<IVLCVout.Callback>()
        var videoSurfaceHolder: SurfaceHolder? = null
            private set
        var subtitlesSurfaceHolder: SurfaceHolder? = null
            private set
        var windowWidth = 0
            private set
        var windowHeight = 0
            private set
        private var attached = false

        override fun setVideoSurface(surface: Surface?, surfaceHolder: SurfaceHolder?) {
            videoSurfaceHolder = surfaceHolder
        }

        override fun setSubtitlesSurface(surface: Surface?, surfaceHolder: SurfaceHolder?) {
            subtitlesSurfaceHolder = surfaceHolder
        }

        override fun setWindowSize(width: Int, height: Int) {
            windowWidth = width
            windowHeight = height
        }

        override fun attachViews(onNewVideoLayoutListener: IVLCVout.OnNewVideoLayoutListener?) {
            // The layout listener is ignored, so onNewVideoLayout is never called, whereas libVLC
            // reports the video's size to it once that size is known.
            attached = true
            callbacks.toList().forEach { it.onSurfacesCreated(this) }
        }

        override fun detachViews() {
            attached = false
            callbacks.toList().forEach { it.onSurfacesDestroyed(this) }
        }

        override fun areViewsAttached() = attached

        override fun addCallback(callback: IVLCVout.Callback) {
            callbacks.add(callback)
        }

        override fun removeCallback(callback: IVLCVout.Callback) {
            callbacks.remove(callback)
        }
    }
}
