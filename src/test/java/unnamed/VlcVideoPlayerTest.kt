package unnamed

import android.app.Application
import android.media.MediaFormat
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer
import java.util.concurrent.TimeUnit

/**
 * Runs VlcVideoPlayer on the libVLC stand-in; Robolectric's MediaExtractor gives it the media's tracks.
 */
@RunWith(RobolectricTestRunner::class)
class VlcVideoPlayerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val states = ArrayList<Int>()
    private var keepScreenOn = false
    // Robolectric's surface holder drops the keep-screen-on flag; this one keeps it.
    private val keepScreenOnHolder = object : SurfaceHolder by SurfaceView(context).holder {
        override fun setKeepScreenOn(screenOn: Boolean) {
            keepScreenOn = screenOn
        }
    }
    /**
     * Passed to the player as its video view, so its keep-screen-on calls land in
     * keepScreenOnHolder and its layout params can be read back.
     */
    private val surface = object : SurfaceView(context) {
        override fun getHolder() = keepScreenOnHolder
    }
    private val player = VlcVideoPlayer(surface, SurfaceView(context), { states.add(it) })
    private val movie = media("/media/movie.mkv", 40_000_000L)

    /**
     * A 1280x544 video with two audio and two subtitle tracks, in English and Russian.
     */
    private fun media(location: String, durationUs: Long?): String {
        val source = DataSource.toDataSource(location)
        val video = MediaFormat.createVideoFormat("video/avc", 1280, 544)
        durationUs?.let { video.setLong(MediaFormat.KEY_DURATION, it) }
        ShadowMediaExtractor.addTrack(source, video, ByteArray(0))
        for (language in listOf("eng", "rus")) {
            val audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2)
            audio.setString(MediaFormat.KEY_LANGUAGE, language)
            ShadowMediaExtractor.addTrack(source, audio, ByteArray(0))
        }
        for (language in listOf("eng", "rus")) {
            ShadowMediaExtractor.addTrack(source, MediaFormat.createSubtitleFormat("application/x-subrip", language), ByteArray(0))
        }
        return location
    }

    private fun engine(vlcPlayer: VlcVideoPlayer = player) = ReflectionHelpers.getField<MediaPlayer>(vlcPlayer, "mediaPlayer")

    /**
     * Runs the main-looper tasks due within millis while moving its clock on by that much; with 0
     * it runs only what is due now.
     */
    private fun idle(millis: Long = 0) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    @Test
    fun playsWithEachDecodingModeAndReportsStates() {
        for (mediaCodec in listOf(false, true)) {
            // The asserts expect hwAccel 1 and 2 to force hardware decoding, only 1 to add
            // :no-mediacodec-dr, and 0 to enable it only when MediaCodec is on.
            for (hwAccel in -1..2) {
                player.setMediaCodecEnabled(mediaCodec)
                player.setHwAccelMode(hwAccel)
                player.load(movie)
                val media = engine().media!!
                val case = "mediaCodec $mediaCodec, hwAccel $hwAccel"
                assertTrue(case, media.options.contains(if (mediaCodec) ":codec=mediacodec_ndk,all" else ":codec=all"))
                assertEquals(case, hwAccel == 1, media.options.contains(":no-mediacodec-dr"))
                assertEquals(case, hwAccel in 1..2 || (hwAccel == 0 && mediaCodec), media.isHWDecoderEnabled)
                assertEquals(case, hwAccel in 1..2, media.isHWDecoderForced)
            }
        }
        idle()
        assertEquals(listOf(2, 3, 4, 4), states.takeLast(4))
        assertTrue(player.isPlaying())
        idle(40_000)
        assertEquals(5, states.last())
        assertFalse(player.isPlaying())

        val times = ArrayList<Long?>()
        player.setProgressListener { times.add(it) }
        player.load("/media/missing.mkv")
        idle()
        assertEquals(5, states.last())
        assertEquals(listOf(null), times)
    }

    @Test
    fun controlsPlayback() {
        player.load(movie)
        idle(10_000)
        assertEquals(10_000L, player.getCurrentPosition())
        var duration: Long? = null
        player.fetchDuration { duration = it }
        assertEquals(40_000L, duration)
        player.seekTo(30_000)
        idle(1_000)
        assertEquals(31_000L, player.getCurrentPosition())

        // A local file pauses, and the delayed stop is dropped.
        player.pause()
        idle(1_000)
        assertEquals(3, states.last())
        assertFalse(player.isPlaying())
        assertEquals(31_000L, player.getCurrentPosition())
        player.onResume()
        idle(1_000)
        assertTrue(player.isPlaying())
        // The clock restarts from 31 s, so one more second reads 32,000 ms.
        assertEquals(32_000L, player.getCurrentPosition())
        player.stop()
        idle()
        assertEquals(5, states.last())
        assertFalse(player.isPlaying())
    }

    @Test
    fun stopsStreamsThatDoNotPause() {
        // A network stream of known length ignores the pause: it is stopped 300 ms later and
        // resumes at its position.
        player.load(media("http://127.0.0.1/movie.mkv", 40_000_000L))
        idle(10_000)
        player.pause()
        idle(299)
        assertTrue(player.isPlaying())
        idle(1)
        idle()
        assertFalse(player.isPlaying())
        assertEquals(5, states.last())
        player.onResume()
        idle()
        assertTrue(player.isPlaying())
        // The 10 s before the pause plus the 300 ms the stream kept running: 10,300 ms.
        assertEquals(10_300L, player.getCurrentPosition())

        // A stream with no length is stopped at once.
        player.load(media("http://127.0.0.1/live", null))
        idle()
        player.pause()
        idle()
        assertFalse(player.isPlaying())
        assertEquals(5, states.last())
    }

    @Test
    fun listsAndSelectsTracksOnceTheirCountsSettle() {
        var audio: Triple<List<String?>?, List<Int?>?, Int>? = null
        var subtitles: Triple<List<String?>?, List<Int?>?, Int>? = null
        player.setOnAudioTrackInfoListener { names, ids, selected -> audio = Triple(names, ids, selected) }
        player.setSubtitleTrackListener { names, ids, selected -> subtitles = Triple(names, ids, selected) }
        player.load(media("http://127.0.0.1/live.m3u8", null))
        idle()
        assertEquals(Triple(listOf("eng", "rus"), listOf(1, 2), 1), audio)
        assertEquals(Triple(listOf("Disable", "eng", "rus"), listOf(-1, 3, 4), -1), subtitles)

        player.setAudioTrack(2)
        assertEquals(2, engine().audioTrack)
        player.setSubtitleTrack(4)
        assertEquals(4, engine().spuTrack)
        // -2 matches no listed id, so the subtitle track stays 4.
        player.setSubtitleTrack(-2)
        assertEquals(4, engine().spuTrack)
    }

    @Test
    fun appliesResizeModes() {
        player.load(movie)
        idle()
        player.setSize(1920, 1080)
        // FIT expects 40:17, which is 1280:544 with both sides divided by 32.
        val readBack = mapOf(
            "RESIZE_MODE_ZOOM" to Pair(null, 2f),
            "RESIZE_MODE_FILL" to Pair(null, 0f),
            "RESIZE_MODE_FIT" to Pair("40:17", 0f),
            "RESIZE_MODE_16_9" to Pair("16:9", 0f),
            "RESIZE_MODE_FIXED_4_3" to Pair("4:3", 0f)
        )
        assertEquals(readBack.keys.toList(), VlcVideoPlayer.getResizeModes().toList())
        for ((mode, aspectAndScale) in readBack) {
            assertEquals(mode, player.applyResizeMode(mode))
            assertEquals(mode, player.getResizeMode())
            assertEquals(mode, aspectAndScale, Pair(engine().aspectRatio, engine().scale))
        }
        assertEquals("RESIZE_MODE_FILL", player.applyResizeMode("unknown"))
        val layoutParams = surface.layoutParams as FrameLayout.LayoutParams
        assertEquals(Pair(1920, 1080), Pair(layoutParams.width, layoutParams.height))
        // The 1920x1080 given to setSize reaches both the view's layout params and the engine's
        // window size.
        assertEquals(Pair(1920, 1080), Pair(engine().vlcVout.windowWidth, engine().vlcVout.windowHeight))
    }

    @Test
    fun releaseReportsIdleAndReleasesEngine() {
        player.load(movie)
        idle()
        val engine = engine()
        val libVlc = ReflectionHelpers.getField<LibVLC>(player, "libVlc")
        assertTrue(keepScreenOn)
        player.release()
        assertFalse(keepScreenOn)
        assertEquals(1, states.last())
        assertTrue(engine.isReleased)
        assertTrue(libVlc.isReleased)
    }

    @Test
    fun eachPlayerHasItsOwnEngine() {
        val secondStates = ArrayList<Int>()
        val second = VlcVideoPlayer(SurfaceView(context), SurfaceView(context), { secondStates.add(it) })
        player.load(movie)
        second.load(movie)
        idle()
        assertEquals(4, states.last())
        assertEquals(4, secondStates.last())
        // !== compares identity: each player must make its own MediaPlayer.
        assertTrue(engine(second) !== engine())
        assertTrue(engine(second).vlcVout.videoSurfaceHolder != null)
    }
}
