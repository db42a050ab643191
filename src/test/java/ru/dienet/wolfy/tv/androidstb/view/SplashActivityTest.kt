/*
 * Launches SplashActivity with a VIEW intent and judges it by the player states it logs. It covers
 * ExoPlayer on a local file, libVLC with its release on destroy, and a disallowed device that gets
 * only the greetings screen.
 */
package ru.dienet.wolfy.tv.androidstb.view

import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import ru.dienet.wolfy.tv.androidstb.R
import ru.dienet.wolfy.tv.appcore.model.App
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    private fun start(url: String) =
        Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup()

    /**
     * Keeps SplashActivity's "Player state: N" lines, in log order.
     */
    private fun states() = ShadowLog.getLogs().map { it.msg }.filter { it.startsWith("Player state: ") }

    @Test
    fun playsWithExoPlayer() {
        val controller = start("file://" + File("src/test/resources/media/tracks.mkv").absolutePath)
        val end = System.currentTimeMillis() + 10000
        // Polls for up to 10 s, running 10 ms of main-looper time per round, until state 4 has
        // been logged.
        while (!states().contains("Player state: 4") && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        }
        assertTrue(states().toString(), states().contains("Player state: 4"))
        controller.destroy()
    }

    @Test
    fun playsWithLibVlcAndReleasesIt() {
        prefs.edit().putString("activePlayer", "libvlc").commit()
        // Only the libVLC stand-in knows this media, through Robolectric's MediaExtractor.
        val audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2)
        // KEY_DURATION is in microseconds, so this track lasts 60 s.
        audio.setLong(MediaFormat.KEY_DURATION, 60_000_000)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/media/channel.ts"), audio, ByteArray(0))
        val controller = start("/media/channel.ts")
        ShadowLooper.idleMainLooper()
        assertTrue(states().toString(), states().contains("Player state: 4"))
        controller.destroy()
        // Destroy runs onDestroy, which releases the player; the test expects 1 as the last logged
        // state afterwards.
        assertEquals("Player state: 1", states().last())
    }

    @Test
    fun sendsDisallowedDeviceToGreetings() {
        // The set lacks this device's Build.MODEL, so SplashActivity must refuse the device.
        prefs.edit().putStringSet("allowedDevices", setOf("Box")).commit()
        val activity = start("file:///media/channel.ts").get()
        assertTrue(activity.isFinishing)
        // The refused activity is finishing and has started GreetingsDialog, which is then built
        // so its text can be read.
        val greetings = shadowOf(activity).nextStartedActivity
        assertEquals(GreetingsDialog::class.java.name, greetings.component!!.className)
        val dialog = Robolectric.buildActivity(GreetingsDialog::class.java, greetings).setup().get()
        val message = dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        assertEquals(app.getString(R.string.device_not_allowed), message.text.toString())
        // No player was built, as onCreate returned right after the device check.
        assertTrue(states().isEmpty())
    }
}
