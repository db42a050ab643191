/*
 * Wraps a libVLC player behind the VideoPlayer interface, drawing video into one SurfaceView and
 * subtitles into a second one layered over it. load() resets track detection and calls playUrl(),
 * which creates the LibVLC instance and player on demand, attaches both surfaces, builds a Media
 * from the decoder preferences and starts playback. Player events arrive in onEvent(), which turns
 * them into numeric states for the PlayerStateListener. On Buffering and ESAdded events it also
 * polls track counts until they hold steady, then sends subtitle and audio track lists to their
 * callbacks. pause() on media with a known length pauses, then schedules a full stop after 300 ms;
 * onResume() seeks back to the saved position when that stop ran. The preference setters only
 * affect media or players created after they are called.
 */
package unnamed

import android.app.ActivityManager
import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.Toast
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IVLCVout
import org.videolan.libvlc.util.AndroidUtil
import ru.dienet.wolfy.tv.appcore.video.callbacks.AudioTrackInfoCallback
import ru.dienet.wolfy.tv.appcore.video.callbacks.SubtitleTrackCallback
import unnamed.PlayerInterface.PlayerStateListener

/**
 * The instance registers itself with libVLC three times: as event listener in createPlayer(), and
 * as vout callback and new-layout listener in playUrl().
 */
class VlcVideoPlayer(
  private val mSurface: SurfaceView,
  private val subtitleSurfaceView: SurfaceView,
  stateListener: PlayerStateListener?
) :
        VideoPlayer, IVLCVout.Callback, MediaPlayer.EventListener,
        IVLCVout.OnNewVideoLayoutListener {
    /**
     * Taken from mSurface in createPlayer() and cleared in releaseVlc(); playUrl() dereferences it
     * with !!, so it relies on createPlayer() having succeeded.
     */
    private var mSurfaceHolder: SurfaceHolder? = null
    private var stateListener: PlayerStateListener? = stateListener
    private var mMedia: Media? = null
    /**
     * Subtitle tracks from the last loadSubtitleTracks(), null when the media has none;
     * resetState() clears it for each new load.
     */
    private var mSubtitleTracksList: Array<MediaPlayer.TrackDescription>? = null
    /**
     * Set only through setSize(); layout() applies them to both surfaces, and applyResizeMode()
     * falls back to them when the video track reports no size.
     */
    private var mWidth = 0
    private var mHeight = 0
    private var mSubtitleListener: SubtitleTrackCallback? = null
    private var mAudioInfoListener: AudioTrackInfoCallback? = null
    /**
     * The audio list last sent to mAudioInfoListener; mapAudioTrackIndex() compares fresh lists
     * against it.
     */
    private var audioTracksTmp: List<TrackInfo> = emptyList<TrackInfo>()
    private var prefsHwAccel: Int = -1
    private var prefsMediaCodecEnabled: Boolean = false
    private var prefsMeanEnabled: Boolean = false
    /**
     * Counts seen on the previous checkTracksStable() call and how many calls in a row have
     * matched them.
     */
    private var lastSpuTracksCount = 0
    private var lastAudioTracksCount = 0
    private var tracksSameCount = 0

    // пока количество треков не стабилизировалось, продолжаем их извлекать
    private var isNeedExtractTracks = true
    /**
     * Set through setProgressListener(); release() clears it.
     */
    private var timeListener: TimeListener? = null
    private var isPausable = false

    /**
     * Both surfaces get the same centered params, so the subtitle layer stays exactly over the
     * video.
     */
    private fun layout() {
        val lp = FrameLayout.LayoutParams(
                mWidth,
                mHeight,
                Gravity.CENTER
        )
        lp.leftMargin = 0
        lp.topMargin = 0
        mSurface.layoutParams = lp
        subtitleSurfaceView.layoutParams = lp
        mediaPlayer?.vlcVout?.setWindowSize(mWidth, mHeight)
    }

    /**
     * Only stores the size; it takes effect at the next layout(), which applyResizeMode() runs.
     */
    fun setSize(width: Int, height: Int) {
        mWidth = width
        mHeight = height
    }

    /**
     * @param videoUri path or url
     */
    private fun playUrl(videoUri: String) {
        // A failed createPlayer() leaves mediaPlayer null, so the ?. calls below then do nothing.
        if (mediaPlayer == null || libVlc == null) {
            createPlayer()
        }
        // Drops a stop still scheduled by pause() and clears resumePending, so the new media is
        // not stopped 300 ms later or sought to the old position.
        cancelDelayedStop()
        try {
            val vlcVout = mediaPlayer?.vlcVout
            if (vlcVout != null) {
                // Views are detached first so repeated loads can set the surfaces again on the
                // same vout.
                if (vlcVout.areViewsAttached()) {
                    vlcVout.detachViews()
                }
                vlcVout.setVideoSurface(
                        mSurfaceHolder!!.surface,
                        mSurfaceHolder
                )
                // The subtitle surface sits above the video surface, and its translucent format
                // lets the video show through it.
                subtitleSurfaceView.setZOrderMediaOverlay(true)
                val holder = subtitleSurfaceView.holder
                holder.setFormat(PixelFormat.TRANSLUCENT)
                vlcVout.setSubtitlesSurface(holder.surface, holder)
                // addCallback() delivers onSurfacesCreated()/onSurfacesDestroyed();
                // attachViews(this) also registers onNewVideoLayout().
                vlcVout.addCallback(this)
                try {
                    vlcVout.attachViews(this)
                } catch (ex: Exception) {
                    // ошибку подключения представлений игнорируем
                }
            }
            mMedia = Media(libVlc, AndroidUtil.LocationToUri(videoUri))
            // VLC reads network-caching in milliseconds, so streams buffer 1.5 s.
            mMedia!!.addOption(":network-caching=" + 1500)
            // при включённом mediacodec он идёт перед остальными декодерами
            val codecPrefix = if (prefsMediaCodecEnabled)
                (if (AndroidUtil.isLolliPopOrLater) "mediacodec_ndk" else "mediacodec_jni") + ","
            else
                ""
            // With mediacodec enabled on Lollipop or later this gives ":codec=mediacodec_ndk,all";
            // with it disabled, ":codec=all".
            mMedia?.addOption(":codec=" + codecPrefix + "all")
            mMedia?.addOption(":video-paused")
            mMedia?.addOption(":clock-jitter=0")
            mMedia?.addOption(":clock-synchro=0")
            // Mode 0 enables hardware decoding only when mediacodec is enabled. Modes 1 and 2
            // force it on, and mode 1 also turns off direct rendering for mediacodec and omxil.
            // Any other value, including the default -1, leaves setHWDecoderEnabled uncalled.
            if (prefsHwAccel == 0) {
                mMedia?.setHWDecoderEnabled(prefsMediaCodecEnabled, false)
            } else if (prefsHwAccel == 2 || prefsHwAccel == 1) {
                mMedia?.setHWDecoderEnabled(true, true)
                if (prefsHwAccel == 1) {
                    mMedia?.addOption(":no-mediacodec-dr")
                    mMedia?.addOption(":no-omxil-dr")
                }
            }
            mediaPlayer?.setMedia(mMedia)
            mediaPlayer?.play()
            // The player keeps its own reference to the media, so this releases only the one held
            // here; releaseVlc() then has none left to release.
            mMedia?.release()
            mMedia = null
        } catch (e: Exception) {
            // On failure the user sees a toast and the exception is logged; no state is sent to
            // the listener.
            Toast.makeText(
                    mSurface.context,
                    "Error in creating media",
                    Toast.LENGTH_LONG
            ).show()
            Log.e(
                    "VlcVideoPlayer",
                    e.toString()
            )
        }
    }

    /**
     * States sent: 5 at the end or on error, 2 when buffering is at 0, 3 then 4 when it reaches
     * 100, 4 on Playing, 3 on Paused. releaseVlc() sends 1.
     */
    override fun onEvent(event: MediaPlayer.Event?) {
        if (event == null) {
            return
        }
        when (event.type) {
            MediaPlayer.Event.EndReached -> {
                stateListener?.onStateChanged(5)
            }
            MediaPlayer.Event.Opening -> {
            }
            MediaPlayer.Event.Playing -> {
                // Until the track counts settle, Playing sends nothing, and Buffering reaching 100
                // is what reports state 4.
                if (!isNeedExtractTracks) {
                    stateListener?.onStateChanged(4)
                }
            }
            MediaPlayer.Event.Buffering -> {
                // Buffering is a percentage; values strictly between 0 and 100 send no state but
                // still drive track polling.
                if (event.buffering <= 0) {
                    stateListener?.onStateChanged(2)
                } else if (event.buffering >= 100) {
                    stateListener?.onStateChanged(3)
                    stateListener?.onStateChanged(4)
                }
                if (!isNeedExtractTracks) {
                    return
                }
                checkTracksStable()
            }
            MediaPlayer.Event.Vout ->
                if (event.voutCount > 0) {
                    // Refreshes the surfaces when a video output appears.
                    mediaPlayer?.updateVideoSurfaces()
                }
            MediaPlayer.Event.ESAdded -> {
                if (!isNeedExtractTracks) {
                    return
                }
                checkTracksStable()
            }
            MediaPlayer.Event.Paused -> {
                // Clears any stop scheduled by pause() and the resume flag before reporting the
                // pause.
                cancelDelayedStop()
                stateListener?.onStateChanged(3)
            }
            MediaPlayer.Event.EncounteredError -> {
                Log.i(
                        "VlcVideoPlayer",
                        "EncounteredError"
                )
                stateListener?.onStateChanged(5)
                // The time listener receives null so it can tell an error from a real time.
                timeListener?.onTimeChanged(null)
            }
            MediaPlayer.Event.PausableChanged -> {
                isPausable = event.pausable
            }
        }
    }

    /**
     * Example with 1 subtitle and 2 audio tracks: the first event differs from 0/0, resets the
     * counter and stores 1/2. The next four events that still see 1/2 raise the counter to 4, so
     * extraction ends on the fifth event. Once isNeedExtractTracks is false, onEvent() stops
     * calling this until load() runs resetState().
     */
    private fun checkTracksStable() {
        // Called only from player events, so mediaPlayer is expected to exist here.
        val spuTracksCount = mediaPlayer!!.spuTracksCount
        val audioTracksCount = mediaPlayer!!.audioTracksCount
        // если количество треков несколько событий подряд не меняется, то снимаем режим извлечения данных
        if (lastSpuTracksCount == spuTracksCount && lastAudioTracksCount == audioTracksCount) {
            // The fourth match in a row ends extraction. lastSpuTracksCount and
            // lastAudioTracksCount start at 0, so a stream with no tracks matches from its first
            // event.
            if (++tracksSameCount > 3) {
                isNeedExtractTracks = false
                // Subtitles are reported first; the audio list is stored in audioTracksTmp before
                // it is sent, so later HLS remapping compares against what the listener saw.
                extractSubtitles()
                audioTracksTmp = buildAudioTrackList()
                notifyAudioTracks(audioTracksTmp)
            }
        } else {
            tracksSameCount = 0
        }
        lastSpuTracksCount = spuTracksCount
        lastAudioTracksCount = audioTracksCount
    }

    /**
     * Names and ids are added in pairs so they stay index-aligned. Tracks with id -1 are left out,
     * while selected is the player's current audio track id unchanged.
     */
    private fun notifyAudioTracks(trackInfoList: List<TrackInfo>) {
        val selected = mediaPlayer!!.audioTrack
        val audioNames: MutableList<String?> = ArrayList()
        val audioIds: MutableList<Int?> = ArrayList()
        for (trackInfo in trackInfoList) {
            if (trackInfo.id != -1) {
                audioNames.add(trackInfo.name)
                audioIds.add(trackInfo.id)
            }
        }
        mAudioInfoListener?.onAudioTracksChanged(audioNames, audioIds, selected)
    }

    private fun createPlayer() {
        // Any previous player and LibVLC instance are released first, so at most one pair is
        // alive.
        if (mediaPlayer != null && libVlc != null) {
            releaseVlc()
        }
        try {
            val options =
                    ArrayList<String>()
            options.add("--http-reconnect")
            options.add("--no-drop-late-frames")
            options.add("--no-skip-frames")
            options.add("--no-hdtv-fix")
            // The ",none" entry lets VLC fall back to no video output if the chosen one fails.
            if (supportsGles2()) {
                options.add("--vout=gles2,none")
            } else {
                options.add("--vout=android_display,none")
            }
            options.add("--deinterlace-mode=blend")
            options.add("--swscale-mode=0")
            options.add("--play-and-stop")
            // These two entries are the option and its value, set as subtitle decoder text
            // encoding.
            options.add("--subsdec-encoding")
            options.add("UTF-8")

            //libVLC
            libVlc = LibVLC(mSurface.context, options)

            //surface
            mSurfaceHolder = mSurface.holder
            // Keeping the screen on lasts until release() turns it off.
            mSurfaceHolder!!.setFormat(PixelFormat.RGBX_8888)
            mSurfaceHolder!!.setKeepScreenOn(true)

            //mediaPlayer
            mediaPlayer = MediaPlayer(libVlc, if (prefsMeanEnabled) "mean" else null)
            mediaPlayer!!.setEventListener(this)
        } catch (e: Exception) {
            Toast.makeText(
                    mSurface.context,
                    "Error in creating player!",
                    Toast.LENGTH_LONG
            ).show()
            Log.e(
                    "VlcVideoPlayer",
                    e.toString()
            )
        }
    }

    fun setHwAccelMode(hwAccel: Int) {
        prefsHwAccel = hwAccel
    }

    fun setMeanEnabled(meanEnabled: Boolean) {
        prefsMeanEnabled = meanEnabled
    }

    fun setMediaCodecEnabled(mediaCodecEnabled: Boolean) {
        prefsMediaCodecEnabled = mediaCodecEnabled
    }

    fun isMediaCodecEnabled(): Boolean {
        return prefsMediaCodecEnabled
    }

    /**
     * A glEsVersion of "3.2" parses to 3.2 and passes. A string that is not a plain number throws
     * NumberFormatException, which createPlayer()'s catch reports as the creation error toast.
     */
    private fun supportsGles2(): Boolean {
        val am =
                mSurface.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val glVersion = am.deviceConfigurationInfo.glEsVersion
        return glVersion.toDouble() >= 2.0
    }

    /**
     * The vout callback is removed and views detached before the player is released, and LibVLC is
     * released last because the player was built on it. Returns early when no LibVLC exists, so a
     * second call does nothing.
     */
    private fun releaseVlc() {
        if (libVlc == null) {
            return
        }
        // After a successful playUrl() mMedia is already null, so this only matters if playUrl()
        // failed between creating and releasing the media.
        mMedia?.release()
        stateListener?.onStateChanged(1)
        //vlc
        if (mediaPlayer != null) {
            val vlc = mediaPlayer!!.vlcVout
            if (vlc != null) {
                vlc.removeCallback(this)
                vlc.detachViews()
            }
            mediaPlayer!!.release()
        }
        mediaPlayer = null
        resetHolderFormat(mSurfaceHolder)
        mSurfaceHolder = null
        libVlc?.release()
        libVlc = null
    }

    /**
     * Leaves the holder in OPAQUE format after a brief switch to TRANSPARENT.
     */
    private fun resetHolderFormat(holder: SurfaceHolder?) {
        holder?.setFormat(PixelFormat.TRANSPARENT)
        holder?.setFormat(PixelFormat.OPAQUE)
    }

    /**
     * Run by load() so track detection starts over for each new media; audioTracksTmp is kept and
     * only replaced when the next extraction finishes.
     */
    private fun resetState() {
        lastSpuTracksCount = 0
        lastAudioTracksCount = 0
        tracksSameCount = 0
        isNeedExtractTracks = true
        mSubtitleTracksList = null
    }

    /**
     * 1920x1080 gives gcd 120 and "16:9". At least one argument must be nonzero, since both zero
     * means division by a gcd of 0.
     */
    private fun aspectRatioString(width: Int, height: Int): String {
        val aspectGcd = gcd(width, height)
        return "${width / aspectGcd}:${height / aspectGcd}"
    }

    /**
     * The check runs on the main looper 300 ms later and stops only if the player is still
     * playing. It saves the position so onResume() can seek back.
     */
    private fun scheduleStopIfPlaying() {
        cancelDelayedStop()
        stopHandler = Handler(Looper.getMainLooper())
        stopHandler?.postDelayed({
            if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
                // The libVLC position is a fraction from 0 to 1, not a time.
                mPlayerSavedPosition = mediaPlayer!!.position
                mSurface.isSaveEnabled = true
                mSurface.isEnabled = false
                mediaPlayer!!.stop()
                resumePending = true
            }
            stopHandler = null
        }, 300L)
    }

    /**
     * Requires a live player.
     */
    private fun loadSubtitleTracks() {
        mSubtitleTracksList = if (mediaPlayer!!.spuTracksCount > 0) mediaPlayer!!.spuTracks else null
    }

    // выделяем фрагмент названия в квадратных скобках, если он есть
    private fun cleanTrackName(name: String): String {
        // "Track 1 - [English]" gives "English"; a name without brackets is returned whole.
        return Regex("\\[(.*?)]").find(name)?.groupValues?.get(1) ?: name
    }

    /**
     * Subtitle names are cleaned of everything outside their brackets, and ids are kept in the
     * same order. When the media has no subtitle tracks, the listener gets null lists but still
     * the current track id.
     */
    private fun extractSubtitles() {
        logDebug("extractSubtitles, mSubtitleTracksList is null =${mSubtitleTracksList == null}")
        loadSubtitleTracks()
        val currentSelectedSpuTrack = mediaPlayer!!.spuTrack
        val subtitleNamesList: MutableList<String?> = ArrayList()
        val subtitleIdList: MutableList<Int?> = ArrayList()
        val spuTracks = mSubtitleTracksList
        if (spuTracks != null) {
            for (track in spuTracks) {
                subtitleNamesList.add(cleanTrackName(track.name))
                subtitleIdList.add(track.id)
            }
            if (mSubtitleListener != null) {
                mSubtitleListener!!.onSubtitleTracksChanged(
                        subtitleNamesList,
                        subtitleIdList,
                        currentSelectedSpuTrack
                )
            }
        } else {
            if (mSubtitleListener != null) {
                mSubtitleListener!!.onSubtitleTracksChanged(
                        null,
                        null,
                        currentSelectedSpuTrack
                )
            }
        }
    }

    override fun onNewVideoLayout(
            vlcVout: IVLCVout?,
            width: Int,
            height: Int,
            visibleWidth: Int,
            visibleHeight: Int,
            sarNum: Int,
            sarDen: Int
    ) {
    }

    /**
     * A surface with zero width or height is skipped. Otherwise the vout gets the real view size,
     * and scale 0 lets VLC fit the video to that window.
     */
    override fun onSurfacesCreated(vout: IVLCVout?) {
        val width = mSurface.width
        val height = mSurface.height
        if (width * height == 0) {
            Log.e(
                    "VlcVideoPlayer",
                    "Invalid surface size"
            )
            return
        }
        val vlc = mediaPlayer!!.vlcVout
        vlc.setWindowSize(width, height)
        mediaPlayer!!.scale = 0f
    }

    override fun onSurfacesDestroyed(vout: IVLCVout?) {
        Log.e(
                "VlcVideoPlayer",
                "onSurfacesDestroyed"
        )
    }

    /**
     * Euclid's method: gcd(1920, 1080) steps through (1080, 840), (840, 240), (240, 120), (120, 0)
     * and returns 120.
     */
    private fun gcd(a: Int, b: Int): Int {
        return if (b == 0) a else gcd(b, a % b)
    }

    /**
     * These are the same strings applyResizeMode() accepts and getResizeMode() returns.
     */
    companion object ResizeModes {

        fun getResizeModes(): Array<String> {
            return arrayOf(
                    "RESIZE_MODE_ZOOM",
                    "RESIZE_MODE_FILL",
                    "RESIZE_MODE_FIT",
                    "RESIZE_MODE_16_9",
                    "RESIZE_MODE_FIXED_4_3"
            )
        }
    }

    /**
     * Created in createPlayer() and set to null in releaseVlc(); many members use !! and so need
     * load() to have run first.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var libVlc: LibVLC? = null

    override fun fetchDuration(durationListener: TimeListener) {
        // Reports the media length in milliseconds straight away; needs an existing player.
        durationListener.onTimeChanged(mediaPlayer!!.length)
    }

    override fun isPlaying(): Boolean {
        return if (mediaPlayer != null)
            mediaPlayer!!.isPlaying
        else
            false
    }

    override fun stop() {
        mediaPlayer?.stop()
        // Clearing resumePending keeps onResume() from seeking to a stale position; a stop already
        // scheduled by pause() is not cancelled.
        resumePending = false
    }

    private var stopHandler: Handler? = null
    override fun pause() {
        // Inside run the MediaPlayer is the innermost receiver, so isPlaying, length, pause() and
        // stop() here are the player's own members, not this class's. Media with no known length,
        // such as a live stream, is stopped instead of paused.
        mediaPlayer?.run {
            if (isPlaying) {

                if (length > 0L) {
                    pause()
                    scheduleStopIfPlaying()
                } else {
                    stop()
                }
            }
        }
    }

    private var resumePending: Boolean = false
    override fun onResume() {
        // Playback restarts even when nothing was stopped. The saved position is applied only if
        // the delayed stop actually ran.
        mediaPlayer?.play()
        if (resumePending) {
            mediaPlayer?.setPosition(mPlayerSavedPosition)
            resumePending = false
        }
    }

    private var mPlayerSavedPosition = 0f
    /**
     * Also clears resumePending; the handler is kept, only its pending callbacks are dropped.
     */
    private fun cancelDelayedStop() {
        resumePending = false
        stopHandler?.removeCallbacksAndMessages(null)
    }

    /**
     * Reverses applyResizeMode(). Any nonzero scale reads as ZOOM, and so does a missing player,
     * since null differs from 0f. A FIT on 1280x720 video stores "16:9" and so reads back as
     * RESIZE_MODE_16_9.
     */
    override fun getResizeMode(): String {
        return if (mediaPlayer?.scale != 0f) {
            "RESIZE_MODE_ZOOM"
        } else {
            when (mediaPlayer!!.aspectRatio) {
                "16:9" -> "RESIZE_MODE_16_9"
                "4:3" -> "RESIZE_MODE_FIXED_4_3"
                null -> "RESIZE_MODE_FILL"
                else -> "RESIZE_MODE_FIT"
            }
        }
    }

    /**
     * A later load() can build a new player, but the state and time listeners stay cleared.
     */
    override fun release() {
        releaseVlc()
        this.stateListener = null
        this.timeListener = null
        mSurface.holder.setKeepScreenOn(false)
    }

    override fun setOnAudioTrackInfoListener(listener: AudioTrackInfoCallback?) {
        mAudioInfoListener = listener
    }

    /**
     * Вызвать после того, как будет загружен медиа контент!
     */
    @Synchronized
    override fun setAudioTrack(track: Int) {
        if (track < -1) {
            return
        }
        mediaPlayer?.setAudioTrack(if (isHlsStream) mapAudioTrackIndex(track) else track)
    }

    /**
     * Tracks are sorted by name, and the index stored is the place in that order. Entries with id
     * -1 are kept here and only filtered out in notifyAudioTracks().
     */
    private fun buildAudioTrackList(): List<TrackInfo> {
        val audioTrackCount = mediaPlayer!!.audioTracksCount
        if (audioTrackCount > 0) {
            val audioTracks: MutableList<TrackInfo> =
                    ArrayList(audioTrackCount)
            // The index is the track's place after sorting by name, which is what
            // mapAudioTrackIndex() compares.
            mediaPlayer!!.audioTracks.sortedBy { it.name }.forEachIndexed { i, td ->
                audioTracks.add(TrackInfo(td.id, cleanTrackName(td.name), i))
            }
            return audioTracks
        }
        return emptyList<TrackInfo>()
    }

    /**
     * Example: the listener saw A (id 1, index 0) and B (id 2, index 1). If the player now lists A
     * as id 3 and B as id 4, id 2 has old index 1 and maps to 4. When the list size changed,
     * audioTracksTmp is replaced and reported first, so the lookup returns the id itself. An id
     * not found in the list is also returned unchanged.
     */
    private fun mapAudioTrackIndex(id: Int): Int {
        val tempAudioTrackList = buildAudioTrackList()
        if (tempAudioTrackList.size != audioTracksTmp.size) {
            audioTracksTmp = tempAudioTrackList
            notifyAudioTracks(tempAudioTrackList)
        }
        return try {
            val oldIndex = audioTracksTmp.firstOrNull { it.id == id }?.index
            tempAudioTrackList.firstOrNull { oldIndex != null && it.index == oldIndex }?.id ?: id
        } catch (e: Exception) {
            Log.e(
                    "VlcVideoPlayerWrapper",
                    e.toString()
            )
            id
        }
    }

    override fun setProgressListener(progressListener: TimeListener) {
        this.timeListener = progressListener
    }

    override fun load(url: String) {
        resetState()
        // Detection only looks at the end of the string, so "a.M3U8" counts as HLS and
        // "a.m3u8?x=1" does not.
        isHlsStream = url.endsWith(".m3u8", ignoreCase = true)
        playUrl(url)
    }

    override fun getCurrentPosition(): Long {
        // Current time in milliseconds; needs an existing player.
        return mediaPlayer!!.time
    }

    override fun setSubtitleTrackListener(listener: SubtitleTrackCallback?) {
        mSubtitleListener = listener
    }

    override fun seekTo(position: Long) {
        // Seeks to a time in milliseconds; does nothing without a player.
        mediaPlayer?.setTime(position)
    }

    override fun applyResizeMode(resizeMode: String): String {
        // Uses the playing track's size when it is known, else the size from setSize().
        var newVideoWidth = mediaPlayer?.currentVideoTrack?.width ?: 0
        var newVideoHeight = mediaPlayer?.currentVideoTrack?.height ?: 0
        if (newVideoWidth <= 0 || newVideoHeight <= 0) {
            newVideoWidth =
                    mWidth
            newVideoHeight =
                    mHeight
        }
        var newMode = resizeMode
        when (resizeMode) {
            "RESIZE_MODE_FIXED_4_3" -> {
                mediaPlayer?.aspectRatio = "4:3"
                mediaPlayer?.scale = 0f
            }
            "RESIZE_MODE_16_9" -> {
                mediaPlayer?.aspectRatio = "16:9"
                mediaPlayer?.scale = 0f
            }
            "RESIZE_MODE_FILL" -> {
                mediaPlayer?.aspectRatio = null
                mediaPlayer?.scale = 0f
            }
            "RESIZE_MODE_ZOOM" -> {
                mediaPlayer?.aspectRatio = null
                mediaPlayer?.scale = 2f
            }
            "RESIZE_MODE_FIT" -> {
                mediaPlayer?.aspectRatio = aspectRatioString(
                        newVideoWidth,
                        newVideoHeight
                )
                mediaPlayer?.scale = 0f
            }
            else -> {
                // An unknown mode is applied as FILL, and FILL is returned so the caller can see
                // the substitution.
                mediaPlayer?.aspectRatio = null
                mediaPlayer?.scale = 0f
                newMode = "RESIZE_MODE_FILL"
            }
        }
        // Relayouts both surfaces after every mode change, so setSize() values take effect here.
        layout()
        return newMode
    }

    override fun setSubtitleTrack(id: Int) {
        // -1 is passed to the player to turn subtitles off; smaller values are ignored.
        if (id < -1) {
            return
        }
        mediaPlayer?.setSpuTrack(id)
    }

    /**
     * Set by load() for each new URL and read by setAudioTrack().
     */
    private var isHlsStream = false

}
