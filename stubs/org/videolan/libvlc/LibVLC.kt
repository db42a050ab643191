/*
 * Stand-in for libVLC, the native media engine, which cannot run on the JVM: LibVLC, Media,
 * MediaPlayer, IVLCVout and AndroidUtil with only the members that VlcVideoPlayer calls. It decodes
 * nothing: it reads the media's length and tracks with android.media.MediaExtractor, keeps what the
 * player sets and sends the player's events on the main looper.
 */
package org.videolan.libvlc

import android.content.Context

/**
 * Options are kept unused; libVLC configures its engine with them.
 */
class LibVLC(val context: Context, val options: List<String>) {
    var isReleased = false
        private set

    fun release() {
        isReleased = true
    }
}
