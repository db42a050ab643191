package unnamed

import android.view.SurfaceView
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import com.google.android.exoplayer2.ui.SubtitleView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExoVideoPlayerTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val states = ArrayList<Int>()
    private val surface = SurfaceView(context).apply { layoutParams = FrameLayout.LayoutParams(1, 1) }
    private val subtitleView = SubtitleView(context)
    private val player = ExoVideoPlayer(surface, subtitleView, { states.add(it) }, 2500, false) {}

    private fun media(name: String) = File("src/test/resources/media/$name").absoluteFile

    private fun runFor(millis: Long, until: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!until() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    @Test
    fun playsLocalFile() {
        player.loadUrl("file://" + media("tracks.mkv").path)
        runFor(10000) { states.contains(5) }
        println("STATES $states")
        assertTrue(states.containsAll(listOf(2, 3, 4, 5)))
    }
}
