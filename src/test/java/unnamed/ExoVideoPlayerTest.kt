/*
 * Drives one ExoVideoPlayer per test against a local media file or a throwaway HTTP server,
 * collecting its states, events and track callbacks. Each step calls the player and then waits in
 * runUntil for the effect, because loading and seeking finish on later main-looper turns. tearDown
 * releases the player and stops the server.
 */
package unnamed

import android.app.Application
import android.view.Gravity
import android.view.SurfaceView
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.ui.SubtitleView
import com.sun.net.httpserver.HttpServer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import ru.dienet.wolfy.tv.androidstb.util.events.SendErrorMessageToServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

/**
 * Plays the test media on the real ExoPlayer; the main looper is run until a condition holds.
 */
@RunWith(RobolectricTestRunner::class)
class ExoVideoPlayerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * States from the player's listener, in order, for the whole test unless the test clears them.
     */
    private val states = ArrayList<Int>()
    /**
     * Gets FrameLayout.LayoutParams up front, which appliesResizeModes casts back to read the
     * sizes the player writes.
     */
    private val surface = SurfaceView(context).apply { layoutParams = FrameLayout.LayoutParams(1, 1) }
    private val subtitleView = SubtitleView(context)
    private val player = ExoVideoPlayer(surface, subtitleView, { states.add(it) }, 2500, false) {}
    private val mediaUrl = "file://" + File("src/test/resources/media/tracks.mkv").absolutePath
    private var server: HttpServer? = null

    @After
    fun tearDown() {
        // Runs after every test; the server is stopped with no delay only when one was started.
        player.release()
        server?.stop(0)
    }

    private fun runUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            // The short sleep gives the player's loader threads real time between looper slices.
            Thread.sleep(2)
        }
        // Checks once more after the deadline, so a timeout fails with the states and position in
        // the message.
        assertTrue("condition not met, states $states, position ${player.getCurrentPosition()}", condition())
    }

    /**
     * Serves the test media over HTTP on 127.0.0.1; other paths answer 404.
     */
    private fun serve(): String {
        // Port 0 takes a free port, which is read back for the returned base URL.
        val httpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        httpServer.createContext("/") { exchange ->
            val file = File("src/test/resources/media" + exchange.requestURI.path)
            if (file.isFile) {
                // Sends the length first, then the whole file.
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { it.write(file.readBytes()) }
            } else {
                // A length of -1 tells HttpServer there is no body, so only the 404 status goes
                // out.
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        httpServer.start()
        server = httpServer
        return "http://127.0.0.1:${httpServer.address.port}"
    }

    @Test
    fun playsLocalFileAndReportsMissingFfmpeg() {
        val errors = ArrayList<SendErrorMessageToServer>()
        val subscriber = object {
            @Subscribe
            fun onError(event: SendErrorMessageToServer) {
                errors.add(event)
            }
        }
        EventBus.getDefault().register(subscriber)
        try {
            player.loadUrl(mediaUrl)
            runUntil { states.contains(5) }
        } finally {
            EventBus.getDefault().unregister(subscriber)
        }
        // The test expects states 2, 3, 4 and 5 to be first seen in that order, and playback to
        // finish on 5.
        assertEquals(listOf(2, 3, 4, 5), states.distinct().take(4))
        assertEquals(5, states.last())
        // Playback still completes while exactly one SendErrorMessageToServer reports the library
        // load failure.
        assertEquals("Failed to load ffmpeg ffmpegJNI library", errors.single().message)
    }

    @Test
    fun playsProgressiveAndHlsOverHttp() {
        val base = serve()
        for (url in listOf("$base/tracks.mkv", "$base/live.m3u8")) {
            // The same player loads both URLs, so states are cleared to judge each run on its own.
            states.clear()
            player.loadUrl(url)
            runUntil { states.contains(5) }
            assertTrue("$url: $states", states.containsAll(listOf(2, 3, 4)))
        }
    }

    @Test
    fun controlsPlayback() {
        player.loadUrl(mediaUrl)
        runUntil { player.isPlaying() }
        player.pause()
        runUntil { !player.isPlaying() }
        var duration = 0L
        player.requestDuration { duration = it }
        runUntil { duration > 0 }
        // The test file is 5000 ms long.
        assertEquals(5000L, duration)
        // Seeking past the end lands at the end.
        player.seekTo(90000)
        // ExoPlayer may read the end back a millisecond short.
        runUntil { player.getCurrentPosition() in duration - 1..duration }
        // A negative position lands at 0.
        player.seekTo(-500)
        runUntil { player.getCurrentPosition() == 0L }
        player.play()
        runUntil { player.isPlaying() }
        player.stop()
        // The test expects state 1 after stop.
        runUntil { states.contains(1) }
        assertFalse(player.isPlaying())
    }

    @Test
    fun listsAndSelectsTracks() {
        var audio: Triple<List<String?>?, List<Int?>?, Int>? = null
        var subtitles: Triple<List<String?>?, List<Int?>?, Int>? = null
        player.setOnAudioTrackInfoListener { names, ids, selected -> audio = Triple(names, ids, selected) }
        player.setSubtitleTrackListener { names, ids, selected -> subtitles = Triple(names, ids, selected) }
        player.loadUrl(mediaUrl)
        runUntil { player.isPlaying() }
        player.pause()
        runUntil { audio != null && subtitles != null }
        // Names carry the language and channel layout, ids are 0 and 1, and the first track is
        // selected.
        assertEquals(Triple(listOf("English, Mono", "Russian, Mono"), listOf(0, 1), 0), audio)
        assertEquals(Triple(listOf("English", "Russian"), listOf(0, 1), 0), subtitles)

        // Choosing index 1 in both lists should be reported back as selected 1 and should show the
        // second subtitle track's cue.
        player.selectAudioTrackIndex(1)
        player.selectSubtitleTrackIndex(1)
        player.seekTo(0)
        player.play()
        runUntil { audio!!.third == 1 && subtitles!!.third == 1 && cues().isNotEmpty() }
        assertEquals("Privet", cues().single().text.toString())

        player.pause()
        // Index -1 turns subtitles off.
        player.selectSubtitleTrackIndex(-1)
        player.seekTo(0)
        runUntil { cues().isEmpty() }
        states.clear()
        player.play()
        var cueShown = false
        runUntil {
            // cueShown stays true once any cue appears, so a cue shown only briefly still fails
            // the test.
            cueShown = cueShown || cues().isNotEmpty()
            states.contains(5)
        }
        assertFalse(cueShown)
    }

    @Test
    fun appliesResizeModes() {
        val screen = context.resources.displayMetrics
        val expected = mapOf(
            "RESIZE_MODE_FIT" to Pair(screen.widthPixels, screen.heightPixels),
            "RESIZE_MODE_ZOOM" to Pair(screen.widthPixels * 2, screen.heightPixels * 2),
            "RESIZE_MODE_FILL" to Pair(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
            "RESIZE_MODE_FIXED_HEIGHT" to Pair(screen.widthPixels, screen.heightPixels),
            "RESIZE_MODE_FIXED_WIDTH" to Pair(screen.widthPixels, screen.heightPixels)
        )
        // resizeModeNames lists the modes in this order.
        assertEquals(expected.keys.toList(), ExoVideoPlayer.resizeModeNames.toList())
        // The test media has no video, so its 0x0 size gives way to the screen's proportion.
        for ((mode, size) in expected) {
            assertEquals(mode, player.applyResizeMode(mode))
            assertEquals(mode, player.getResizeMode())
            val layoutParams = surface.layoutParams as FrameLayout.LayoutParams
            // With a screen of w by h, ZOOM gives 2w by 2h, FILL gives MATCH_PARENT both ways, and
            // the other modes give w by h, always centred.
            assertEquals(mode, size, Pair(layoutParams.width, layoutParams.height))
            assertEquals(Gravity.CENTER, layoutParams.gravity)
        }
    }

    @Test
    fun reportsHttpErrors() {
        val events = ArrayList<String?>()
        player.setEventListener { events.add(it) }
        val base = serve()
        player.loadUrl("$base/missing.mkv")
        runUntil { events.isNotEmpty() }
        assertEquals("404", events.single())

        // Binding port 0 and then closing the socket yields a port that normally has nothing
        // listening.
        val closedPort = ServerSocket(0).use { it.localPort }
        val url = "http://127.0.0.1:$closedPort/tracks.mkv"
        player.loadUrl(url)
        runUntil { events.size == 2 }
        // A connection failure is reported as a message ending in a space and the URL.
        assertTrue(events[1], events[1]!!.endsWith(" $url"))

        // A file that is not media gives "Source error".
        player.loadUrl("file://" + File("pom.xml").absolutePath)
        runUntil { events.size == 3 }
        assertEquals("Source error", events[2])
    }

    @Test
    fun releaseStopsPlayer() {
        player.loadUrl(mediaUrl)
        runUntil { player.isPlaying() }
        player.release()
        states.clear()
        var duration: Long? = null
        player.play()
        player.requestDuration { duration = it }
        // Runs 100 ms of main-looper time, through which the released player must stay silent.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertFalse(player.isPlaying())
        // A released player reports position -1.
        assertEquals(-1L, player.getCurrentPosition())
        assertEquals(null, duration)
        assertTrue(states.isEmpty())
    }

    /**
     * Reads SubtitleView's private cues field by reflection to see which cues are on screen.
     */
    private fun cues() = ReflectionHelpers.getField<List<Cue>>(subtitleView, "cues")
}
