/*
 * Stores the requested player choice, launches SplashActivity with a VIEW intent for the stream,
 * keeps the main looper turning until the deadline, and then destroys the activity, which releases
 * its player.
 */
package ru.dienet.wolfy.tv.androidstb

import android.content.Intent
import android.net.Uri
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import ru.dienet.wolfy.tv.androidstb.view.SplashActivity
import java.util.concurrent.TimeUnit

/**
 * Not a test: starts the app on Robolectric, its host here, and prints its log (see README).
 * -Durl is the stream, -Dplayer the player to choose and -Dseconds how long the main looper runs.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        // commit writes before returning, so SplashActivity sees the choice in onCreate; without
        // -Dplayer the stored or default choice stays.
        System.getProperty("player")?.let {
            PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext()).edit().putString("activePlayer", it).commit()
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("url")))
        val controller = Robolectric.buildActivity(SplashActivity::class.java, intent).setup()
        val end = System.currentTimeMillis() + 1000 * (System.getProperty("seconds") ?: "5").toLong()
        // Each round runs 10 ms of main-looper time and sleeps 10 ms so player threads get real
        // time; with no -Dseconds the loop ends after about 5000 ms.
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        controller.destroy()
    }
}
