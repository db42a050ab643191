/*
 * Stand-in for libVLC's Media (see LibVLC.kt): a location and the options given to it.
 */
package org.videolan.libvlc

import android.net.Uri

class Media(val libVlc: LibVLC?, val uri: Uri) {
    val options = ArrayList<String>()
    var isHWDecoderEnabled = false
        private set
    var isHWDecoderForced = false
        private set

    fun addOption(option: String) {
        options.add(option)
    }

    /**
     * Only records both flags; libVLC turns them into codec options.
     */
    fun setHWDecoderEnabled(enabled: Boolean, force: Boolean) {
        isHWDecoderEnabled = enabled
        isHWDecoderForced = force
    }

    /**
     * Holds nothing native here: the MediaPlayer it was given to keeps using it.
     */
    fun release() {
    }
}
