/*
 * Stand-in for libVLC's AndroidUtil (see LibVLC.kt).
 */
package org.videolan.libvlc.util

import android.net.Uri
import android.os.Build
import java.io.File

/**
 * libVLC's LocationToUri rejects schemeless paths; here they become file URIs.
 */
object AndroidUtil {
    val isLolliPopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

    /**
     * A URL with a scheme is parsed as it is; a plain path becomes a file URI.
     */
    fun LocationToUri(location: String): Uri =
        if (location.contains("://")) Uri.parse(location) else Uri.fromFile(File(location))
}
