/*
 * Wraps one ExoPlayer that draws into a given SurfaceView and reports playback to the app through
 * listeners. The constructor builds the player on the main looper with an adaptive track selector.
 * Control calls such as load, play, pause, seek, stop, release and track selection are posted to
 * that looper through a new Handler, while the position and playing-state queries block on the
 * main dispatcher. loadUrl picks a local, HLS or progressive HTTP source from the URL. The inner
 * listener maps player states to integer codes, forwards cues and error text, toggles the shutter,
 * and when playback starts gathers the audio and subtitle track lists for their callbacks. Once
 * release nulls the player reference, player work is skipped and the queries return defaults.
 */
package unnamed

import android.content.res.Resources
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.ffmpeg.FfmpegLibrary
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory
import com.google.android.exoplayer2.source.BehindLiveWindowException
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider
import com.google.android.exoplayer2.ui.SubtitleView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Assertions
import com.google.android.exoplayer2.util.MimeTypes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import ru.dienet.wolfy.tv.androidstb.util.events.SendErrorMessageToServer
import ru.dienet.wolfy.tv.appcore.model.App
import ru.dienet.wolfy.tv.appcore.video.callbacks.AudioTrackInfoCallback
import ru.dienet.wolfy.tv.appcore.video.callbacks.SubtitleTrackCallback

/**
 * bufferMs becomes the renderers' allowed video joining time and tunnelingEnabled goes to the
 * track selector; shutterListener gets true when the player goes idle and false once a frame is
 * rendered.
 */
class ExoVideoPlayer(private val videoSurface: SurfaceView, private val subtitleView: SubtitleView, private val state: PlayerInterface.PlayerStateListener, private val bufferMs: Int, private val tunnelingEnabled: Boolean, private val shutterListener: (Boolean) -> Unit) : PlayerInterface {
    /**
     * Passed to setPlayWhenReady on every load, so a prepared source starts playing without a
     * separate play call while this stays true.
     */
    private var playWhenReady = true
    /**
     * Full display size from the system resources, not the size of the surface's parent;
     * applyResizeMode sizes the surface against these values.
     */
    private val screenWidth = Resources.getSystem().displayMetrics.widthPixels
    private val screenHeight = Resources.getSystem().displayMetrics.heightPixels
    /**
     * Receives the error text built in onPlayerError; release clears it.
     */
    private var eventListener: ((String?) -> Unit)? = null
    /**
     * Set once in init; release sets it to null, and each method copies it to a local before
     * posting so the posted block keeps a non-null player.
     */
    private var mExoPlayer: SimpleExoPlayer?
    private var playerEventListener: PlayerEventListener = PlayerEventListener()
    private var audioTrackListener: AudioTrackInfoCallback? = null
    private var subtitleTrackListener: SubtitleTrackCallback? = null
    /**
     * Holds the last mode passed to applyResizeMode, and stays empty until the first call.
     */
    private var resizeMode: String = ""
    /**
     * Invoked from loadUrl when building a network media source throws.
     */
    private var fallbackListener: (() -> Unit)? = null

    init {
        val application = App.getInstance()
        // Adaptive selection lets the player switch bitrate within a track group; the later track
        // methods cast the player's selector back to DefaultTrackSelector, so it must stay that
        // type.
        val trackSelector = DefaultTrackSelector(application, AdaptiveTrackSelection.Factory())
        trackSelector.setParameters(
            trackSelector.buildUponParameters()
                .setAllowVideoMixedMimeTypeAdaptiveness(true)
                .setExceedRendererCapabilitiesIfNecessary(false)
                .setAllowAudioMixedMimeTypeAdaptiveness(true)
                .setTunnelingEnabled(tunnelingEnabled)
                .build()
        )
        val renderersFactory = DefaultRenderersFactory(application)
        // bufferMs in milliseconds, widened to Long for the factory.
        renderersFactory.setAllowedVideoJoiningTimeMs(bufferMs.toLong())
        renderersFactory.setEnableDecoderFallback(true)
        // Building on the main looper makes applicationLooper the main thread, so every
        // Handler(applicationLooper).post below runs on the UI thread in posting order.
        mExoPlayer = SimpleExoPlayer.Builder(application, renderersFactory)
            .setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT)
            .setTrackSelector(trackSelector)
            .setLoadControl(DefaultLoadControl())
            .setBandwidthMeter(DefaultBandwidthMeter.getSingletonInstance(App.getInstance()))
            .setLooper(Looper.getMainLooper())
            .build()
        // Renders straight into the surface's Surface; no PlayerView is involved, which is why
        // cues and shutter state are forwarded by hand.
        mExoPlayer?.setVideoSurface(videoSurface.holder.surface)
        mExoPlayer?.addListener(playerEventListener)
    }

    /**
     * Runs on the caller's thread at the start of each loadUrl, so while the library is missing an
     * error event is posted for every load.
     */
    private fun checkFfmpegLibrary() {
        // Report when the FFmpeg audio decoders are unavailable
        if (!FfmpegLibrary.isAvailable()) {
            val errorTitle = "Exoplayer audio decoder capabilities limited"
            val errorMessage = "Failed to load ffmpeg ffmpegJNI library"
            val errorEvent = SendErrorMessageToServer(errorTitle, errorMessage)
            ErrorEventHandler.post(errorEvent)
        }
    }

    /**
     * Called from onIsPlayingChanged when playback starts. On the player's looper it walks every
     * renderer, collects labels of tracks the device handles, and reports them with their group
     * indexes and the currently overridden group.
     */
    private fun updateTrackInfo() {
        val exoPlayer = mExoPlayer
        if (exoPlayer != null) {
            Handler(exoPlayer.applicationLooper).post {
                val trackSelector = exoPlayer.trackSelector as DefaultTrackSelector
                val mappedTrackInfo = Assertions.checkNotNull(trackSelector.currentMappedTrackInfo)
                val parameters = trackSelector.parameters
                val audioTracks = ArrayList<String>()
                val audioTrackIndexes = ArrayList<Int>()
                var subtitleTracks: ArrayList<String>
                var subtitleIndexes: ArrayList<Int>
                var selectedAudioTrackIndex = 0
                // Audio renderers all add to the same lists, which are reported once after the
                // loop; text renderers each report on their own inside the loop.
                for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
                    if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_AUDIO) {
                        val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                        val override = parameters.getSelectionOverride(rendererIndex, trackGroups)
                        for (groupIndex in 0 until trackGroups.length) {
                            val group = trackGroups.get(groupIndex)
                            for (trackIndex in 0 until group.length) {
                                val track = group.getFormat(trackIndex)
                                // Labels come from the track Format, for example its language,
                                // channel count or bitrate, rendered with the system resources.
                                val trackLabel = DefaultTrackNameProvider(App.getInstance().resources).getTrackName(track)
                                if (mappedTrackInfo.getTrackSupport(
                                        rendererIndex,
                                        groupIndex,
                                        trackIndex
                                    ) == C.FORMAT_HANDLED
                                ) {
                                    // The label and index lists stay parallel; the index is the
                                    // group, not the track, so two handled tracks of one group add
                                    // the same index twice.
                                    audioTracks.add(trackLabel)
                                    audioTrackIndexes.add(groupIndex)
                                }
                            }
                        }
                        // Without an override the reported selection stays 0; it is a group index
                        // to compare with audioTrackIndexes, not a position in audioTracks.
                        if (override != null) {
                            selectedAudioTrackIndex = override.groupIndex
                        }
                    }
                    if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT) {
                        // Fresh lists per text renderer, so each callback sees only that
                        // renderer's tracks.
                        subtitleTracks = ArrayList()
                        subtitleIndexes = ArrayList()

                        val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                        val override = parameters.getSelectionOverride(rendererIndex, trackGroups)
                        for (trackGroupIndex in 0 until trackGroups.length) {
                            for (trackIndex in 0 until trackGroups.get(trackGroupIndex).length) {
                                val track = trackGroups.get(trackGroupIndex).getFormat(trackIndex)
                                val trackLabel = DefaultTrackNameProvider(App.getInstance().resources).getTrackName(track)
                                if (mappedTrackInfo.getTrackSupport(
                                        rendererIndex,
                                        trackGroupIndex,
                                        trackIndex
                                    ) == C.FORMAT_HANDLED
                                ) {
                                    subtitleTracks.add(trackLabel)
                                    subtitleIndexes.add(trackGroupIndex)
                                }
                            }
                        }
                        // 0 when the user has not picked a subtitle group through
                        // selectSubtitleTrackIndex.
                        val selectedSubtitleTrackIndex = if (override != null) override.groupIndex else 0
                        if (subtitleTrackListener != null) subtitleTrackListener!!.onSubtitleTracksChanged(subtitleTracks, subtitleIndexes, selectedSubtitleTrackIndex)
                    }
                }
                if (audioTrackListener != null) {
                    audioTrackListener!!.onAudioTracksChanged(audioTracks, audioTrackIndexes, selectedAudioTrackIndex)
                }
            }
        }
    }

    fun setFallbackListener(listener: () -> Unit) {
        fallbackListener = listener
    }

    override fun setSubtitleTrackListener(listener: SubtitleTrackCallback?) {
        subtitleTrackListener = listener
    }

    /**
     * Sizes the surface against the full screen and centres it, then stores and returns the mode.
     * If the player is released, only the gravity and stored mode change.
     */
    override fun applyResizeMode(mode: String): String {
        val layoutParams = videoSurface.layoutParams as FrameLayout.LayoutParams
        val exoPlayer = mExoPlayer
        if (exoPlayer != null) {
            // Taken from the decoded video size; 1920x1080 gives 1.778. Before the first frame, or
            // with no video, the size is 0x0 and the screen's proportion stands in.
            val widthHeightProportion: Float = if (exoPlayer.videoSize.width > 0 && exoPlayer.videoSize.height > 0)
                exoPlayer.videoSize.width.toFloat() / exoPlayer.videoSize.height
            else screenWidth.toFloat() / screenHeight
            val newWidth: Int = screenWidth
            val newHeight: Int = screenHeight
            // With a 1920x1080 screen and 4:3 video (1.333), FIXED_HEIGHT gives 1440x1080 and
            // FIXED_WIDTH gives 1920x1440.
            when (mode) {
                "RESIZE_MODE_FIXED_HEIGHT" -> {
                    layoutParams.height = newHeight
                    layoutParams.width = (newHeight * widthHeightProportion).toInt()
                }
                "RESIZE_MODE_FIXED_WIDTH" -> {
                    layoutParams.width = newWidth
                    layoutParams.height = (newWidth / widthHeightProportion).toInt()
                }
                "RESIZE_MODE_ZOOM" -> {
                    // Twice the screen in both directions, centred, so the picture is enlarged
                    // around its middle.
                    layoutParams.width = newWidth * 2
                    layoutParams.height = newHeight * 2
                }
                "RESIZE_MODE_FIT" -> if (widthHeightProportion > newWidth.toFloat() / newHeight) {
                    layoutParams.width = newWidth
                    layoutParams.height = (newWidth / widthHeightProportion).toInt()
                } else {
                    layoutParams.height = newHeight
                    layoutParams.width = (newHeight * widthHeightProportion).toInt()
                }
                else -> {
                    layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                    layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                }
            }
        }
        layoutParams.gravity = Gravity.CENTER
        videoSurface.layoutParams = layoutParams
        resizeMode = mode
        return mode
    }

    override fun getResizeMode(): String {
        return resizeMode
    }

    /**
     * The duration is read on the player's looper and handed to the callback there; before it is
     * known the player reports C.TIME_UNSET.
     */
    override fun requestDuration(onDurationListener: (Long) -> Unit) {
        val exoPlayer = mExoPlayer
        if (exoPlayer != null) {
            Handler(exoPlayer.applicationLooper)
                .post { onDurationListener(exoPlayer.duration) }
        }
    }

    override fun play() {
        val exoPlayer = mExoPlayer
        if (exoPlayer != null) {
            Handler(exoPlayer.applicationLooper)
                .post { exoPlayer.play() }
        }
    }

    /**
     * trackIndex is treated as a group index, matching the values updateTrackInfo reports in
     * audioTrackIndexes; the first track of that group is chosen.
     */
    override fun selectAudioTrackIndex(trackIndex: Int) {
        val exoPlayer = mExoPlayer
        if (exoPlayer != null) {
            Handler(exoPlayer.applicationLooper).post {
                val trackSelector =
                    exoPlayer.trackSelector as DefaultTrackSelector
                val mappedTrackInfo = Assertions.checkNotNull(trackSelector.currentMappedTrackInfo)
                val parameters = trackSelector.parameters
                val parametersBuilder = parameters.buildUpon()
                for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
                    if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_AUDIO) {
                        val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                        // Renderers with no audio groups are left as they are.
                        if (trackGroups.length > 0) {
                            parametersBuilder.clearSelectionOverrides(rendererIndex)
                                .setRendererDisabled(rendererIndex, false)
                            // Group trackIndex, track 0: passing 1 selects the first track of the
                            // second audio group.
                            val selectionOverride = DefaultTrackSelector.SelectionOverride(trackIndex, 0)
                            parametersBuilder.setSelectionOverride(
                                rendererIndex,
                                mappedTrackInfo.getTrackGroups(rendererIndex),
                                selectionOverride
                            )
                        }
                    }
                }
                // Applying the parameters makes the selector reselect tracks, which switches the
                // audio stream during playback.
                trackSelector.setParameters(parametersBuilder)
            }
        }
    }

    override fun setEventListener(listener: (String?) -> Unit) {
        eventListener = listener
    }

    /**
     * runBlocking on Dispatchers.Main.immediate runs inline when called on the main thread and
     * otherwise blocks the caller until the main thread reads the position; -1 means the player
     * was released.
     */
    override fun getCurrentPosition(): Long {
        return runBlocking(Dispatchers.Main.immediate) {
            mExoPlayer?.currentPosition ?: -1L
        }
    }

    override fun seekTo(position: Long) {
        val exoPlayer = mExoPlayer
        if (exoPlayer != null) {
            Handler(exoPlayer.applicationLooper).post {
                // Clamps into 0..duration: 90000 with a 60000 duration gives 60000, and -500 gives
                // 0. While the duration is C.TIME_UNSET, a negative value, the result is 0.
                val end = Math.max(Math.min(position, exoPlayer.duration), 0L)
                exoPlayer.seekTo(exoPlayer.currentWindowIndex, end)
            }
        }
    }

    /**
     * Window and position that loadUrl seeks to before preparing; while both hold 0 a load starts
     * at the beginning of the first window.
     */
    private var seekWindowIndex = 0

    private var seekPositionMs = 0L

    /**
     * Replaces whatever is loaded. On the player's looper it stops and clears the old item,
     * chooses the source by URL form, then seeks and prepares.
     */
    override fun loadUrl(url: String) {
        checkFfmpegLibrary()
        val exoPlayer = mExoPlayer
        if (exoPlayer != null) {
            Handler(exoPlayer.applicationLooper).post {
                val mediaItemBuilder = MediaItem.Builder()
                    .setUri(Uri.parse(url))
                // Stopping and clearing first drops the previous source so setMediaSource starts
                // from an empty playlist.
                exoPlayer.stop()
                exoPlayer.clearMediaItems()
                // Local files go through the default data source, which can read file URIs; the
                // true argument resets the position to the source's default.
                if (url.startsWith("file:///")) {
                    val dataSourceFactory = DefaultDataSourceFactory(App.getInstance())
                    val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(mediaItemBuilder.build())
                    exoPlayer.setMediaSource(mediaSource, true)
                } else {
                    try {
                        // An .m3u8 suffix, in any case, is read as an HLS playlist; any other
                        // network URL is read as one progressive stream over HTTP.
                        val mediaSource = if (url.endsWith(".m3u8", ignoreCase = true)) {
                            val mediaItem = mediaItemBuilder
                                .setMimeType(MimeTypes.APPLICATION_M3U8)
                                .build()
                            val hlsDataSourceFactory = DefaultHlsDataSourceFactory(DefaultDataSourceFactory(App.getInstance()))
                            // Chunkless preparation lets the player prepare from playlist
                            // attributes without first downloading media segments.
                            HlsMediaSource.Factory(hlsDataSourceFactory)
                                .setExtractorFactory(DefaultHlsExtractorFactory())
                                .setAllowChunklessPreparation(true)
                                .createMediaSource(mediaItem)
                        } else ProgressiveMediaSource.Factory(
                            DefaultHttpDataSource.Factory(),
                            DefaultExtractorsFactory().setTsExtractorFlags(
                                DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS
                            )
                        )
                            .createMediaSource(mediaItemBuilder.build())
                        exoPlayer.setMediaSource(mediaSource)
                    } catch (e: Exception) {
                        // The fallback only runs when building the source throws;
                        // setPlayWhenReady, seekTo and prepare below still run afterwards.
                        fallbackListener?.invoke()
                    }
                }
                exoPlayer.setPlayWhenReady(playWhenReady)
                // Runs after setMediaSource, so the seek applies to the new item.
                exoPlayer.seekTo(seekWindowIndex, seekPositionMs)
                exoPlayer.prepare()
            }
        }
    }

    override fun isPlaying(): Boolean {
        // Blocks like getCurrentPosition and reports false once the player is released.
        return runBlocking(Dispatchers.Main.immediate) {
            mExoPlayer != null && mExoPlayer?.isPlaying ?: false
        }
    }

    override fun selectSubtitleTrackIndex(trackIndex: Int) {
        val exoPlayer = mExoPlayer
        if (exoPlayer != null) {
            Handler(exoPlayer.applicationLooper).post {
                val trackSelector = exoPlayer.trackSelector as DefaultTrackSelector
                // Before any tracks are mapped there is nothing to override, so the request is
                // dropped.
                if (trackSelector.currentMappedTrackInfo == null) return@post
                val mappedTrackInfo = Assertions.checkNotNull(trackSelector.currentMappedTrackInfo)
                val parameters = trackSelector.parameters
                val parametersBuilder = parameters.buildUpon()
                for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
                    if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT) {
                        parametersBuilder.clearSelectionOverrides(rendererIndex)
                        // A negative index turns subtitles off by disabling every text renderer;
                        // otherwise the renderer is enabled with the first track of that group.
                        if (trackIndex < 0) {
                            parametersBuilder.setRendererDisabled(rendererIndex, true)
                        } else {
                            parametersBuilder.setRendererDisabled(rendererIndex, false)
                            val selectionOverride = DefaultTrackSelector.SelectionOverride(trackIndex, 0)
                            parametersBuilder.setSelectionOverride(
                                rendererIndex,
                                mappedTrackInfo.getTrackGroups(rendererIndex),
                                selectionOverride
                            )
                        }
                    }
                }
                trackSelector.setParameters(parametersBuilder)
            }
        }
    }

    override fun pause() {
        val exoPlayer = mExoPlayer
        if (exoPlayer != null) {
            Handler(exoPlayer.applicationLooper)
                .post { exoPlayer.pause() }
        }
    }

    /**
     * The stop, then the release, are posted to the same looper and run in that order; the
     * reference is nulled at once, so later calls are skipped before the release has run.
     */
    override fun release() {
        stop()
        val exoPlayer = mExoPlayer
        // Removed on the caller's thread, so state changes caused by the posted stop are not
        // reported.
        exoPlayer?.removeListener(playerEventListener)
        if (exoPlayer != null) {
            Handler(exoPlayer.applicationLooper).post { exoPlayer.release() }
        }
        mExoPlayer = null
        eventListener = null
    }

    override fun setOnAudioTrackInfoListener(listener: AudioTrackInfoCallback?) {
        audioTrackListener = listener
    }

    /**
     * Stopping keeps the player and its source, so a later loadUrl can use it again.
     */
    override fun stop() {
        val exoPlayer = mExoPlayer
        if (exoPlayer != null) {
            Handler(exoPlayer.applicationLooper)
                .post { exoPlayer.stop() }
        }
    }

    /**
     * Inner class so it can reach the surface, subtitle view, listeners and updateTrackInfo of the
     * enclosing player.
     */
    private inner class PlayerEventListener : Player.Listener {
        override fun onCues(cues: List<Cue>) {
            // The surface has no built-in subtitle rendering, so each cue list is handed to the
            // SubtitleView, and an empty list clears it.
            subtitleView.setCues(cues)
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            // An HTTP response-code cause sends the bare code, other HTTP data source and
            // behind-live-window causes add their detail; any other cause, or none, sends the
            // message as is.
            if (error.cause != null) {
                // If building the text throws, the catch below still sends the bare player
                // message.
                try {
                    if (error.cause is HttpDataSource.InvalidResponseCodeException) {
                        val invalidResponseCodeException = error.cause as HttpDataSource.InvalidResponseCodeException
                        if (eventListener == null) return
                        eventListener?.invoke(invalidResponseCodeException.responseCode.toString())
                    } else if (error.cause is HttpDataSource.HttpDataSourceException) {
                        val httpDataSourceException = error.cause as HttpDataSource.HttpDataSourceException
                        if (eventListener == null) return
                        eventListener?.invoke(
                            error.message.toString() + ": "
                                    + httpDataSourceException.message
                                    + " " + httpDataSourceException.dataSpec.uri
                        )
                    } else if (error.cause is BehindLiveWindowException) {
                        if (eventListener != null) eventListener?.invoke(error.message + ": Behind live window")
                    } else {
                        eventListener?.invoke(error.message)
                    }
                } catch (e: Exception) {
                    if (eventListener == null) return
                    eventListener!!.invoke(error.message)
                }
            }
            else {
                eventListener?.invoke(error.message)
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Codes sent to the state listener: 1 idle, 2 buffering, 3 ready, 5 ended, and 0 for a
            // state not listed; 4 comes only from onIsPlayingChanged.
            var playerState = 0
            when (playbackState) {
                Player.STATE_IDLE -> {
                    // Going idle, for example after stop or an error, shows the shutter again
                    // until onRenderedFirstFrame hides it.
                    shutterListener(true)
                    playerState = 1
                }
                Player.STATE_BUFFERING -> playerState = 2
                Player.STATE_READY -> playerState = 3
                Player.STATE_ENDED -> playerState = 5
                else -> {
                }
            }
            state.onStateChanged(playerState)
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                // 4 means playing; the track lists are refreshed each time playback starts so the
                // menus match the current source.
                state.onStateChanged(4)
                updateTrackInfo()
            } else if (mExoPlayer?.playbackState == Player.STATE_READY) {
                // A pause reports 3 again, the same code as the ready state; ending, failing or
                // buffering keeps the code that onPlaybackStateChanged sent.
                state.onStateChanged(3)
            }
        }

        override fun onRenderedFirstFrame() {
            super.onRenderedFirstFrame()
            // The first rendered frame of a source hides the shutter over the video.
            shutterListener(false)
        }
    }

    companion object {
        /**
         * A getter, so each access builds a new array; applyResizeMode matches these strings
         * exactly.
         */
        val resizeModeNames: Array<String>
            get() = arrayOf(
                "RESIZE_MODE_FIT",
                "RESIZE_MODE_ZOOM",
                "RESIZE_MODE_FILL",
                "RESIZE_MODE_FIXED_HEIGHT",
                "RESIZE_MODE_FIXED_WIDTH"
            )
    }
}
