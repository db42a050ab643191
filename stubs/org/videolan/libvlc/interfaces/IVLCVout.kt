/*
 * Stand-in for libVLC's video output interface (see LibVLC.kt).
 */
package org.videolan.libvlc.interfaces

import android.view.Surface
import android.view.SurfaceHolder

interface IVLCVout {
    interface Callback {
        fun onSurfacesCreated(vout: IVLCVout?)
        fun onSurfacesDestroyed(vout: IVLCVout?)
    }

    interface OnNewVideoLayoutListener {
        fun onNewVideoLayout(vlcVout: IVLCVout?, width: Int, height: Int, visibleWidth: Int, visibleHeight: Int, sarNum: Int, sarDen: Int)
    }

    fun setVideoSurface(surface: Surface?, surfaceHolder: SurfaceHolder?)
    fun setSubtitlesSurface(surface: Surface?, surfaceHolder: SurfaceHolder?)
    fun setWindowSize(width: Int, height: Int)
    /**
     * libVLC also offers a no-argument attachViews(); this stub has only this form.
     */
    fun attachViews(onNewVideoLayoutListener: OnNewVideoLayoutListener?)
    fun detachViews()
    fun areViewsAttached(): Boolean
    fun addCallback(callback: Callback)
    fun removeCallback(callback: Callback)
}
