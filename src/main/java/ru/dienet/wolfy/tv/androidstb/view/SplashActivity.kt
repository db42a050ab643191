/*
 * Chooses one of two player wrappers for the intent's URL, starts it and releases it when the
 * activity is destroyed. onCreate returns with no player when the device check fails or the intent
 * carries no data. Otherwise the stored player choice picks libVLC, with or without MediaCodec,
 * and any other value picks ExoPlayer. Both players log their states as "Player state: N", which
 * the tests read.
 */
package ru.dienet.wolfy.tv.androidstb.view

import android.app.Activity
import android.os.Bundle
import android.view.SurfaceView
import androidx.preference.PreferenceManager
import com.google.android.exoplayer2.ui.SubtitleView
import ru.dienet.wolfy.tv.androidstb.R
import unnamed.AndroidTvUtils
import unnamed.ExoVideoPlayer
import unnamed.PlayerInterface
import unnamed.VlcVideoPlayer
import unnamed.logInfo

/**
 * The launcher and home screen: plays the stream that the launching intent carries as its data.
 */
class SplashActivity : Activity() {
    /**
     * Holds the release of whichever player onCreate built; it stays null after an early return,
     * so onDestroy then does nothing.
     */
    private var releasePlayer: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!AndroidTvUtils.checkDeviceAllowed(this)) return
        setContentView(R.layout.activity_splash)
        val url = intent.dataString ?: return
        val stateListener = PlayerInterface.PlayerStateListener { logInfo("Player state: $it") }
        val activePlayer = AndroidTvUtils.getActivePlayer(this, PreferenceManager.getDefaultSharedPreferences(this))
        val videoSurface = findViewById<SurfaceView>(R.id.videoSurface)!!
        if (activePlayer == "libvlc" || activePlayer == "libvlc_mediacodec") {
            val player = VlcVideoPlayer(videoSurface, findViewById<SurfaceView>(R.id.subtitleSurface)!!, stateListener)
            player.setMediaCodecEnabled(activePlayer == "libvlc_mediacodec")
            player.load(url)
            releasePlayer = player::release
        } else {
            val player = ExoVideoPlayer(videoSurface, findViewById<SubtitleView>(R.id.subtitleView)!!, stateListener, 2500, false) {}
            player.loadUrl(url)
            releasePlayer = player::release
        }
    }

    override fun onDestroy() {
        releasePlayer?.invoke()
        super.onDestroy()
    }
}
