/*
 * Fills the screen with one TextView, built in code rather than from a layout, that shows the
 * device_not_allowed string resource.
 */
package ru.dienet.wolfy.tv.androidstb.view

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import ru.dienet.wolfy.tv.androidstb.R

/**
 * Shown to a device that is not allowed to use the app.
 */
class GreetingsDialog : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { setText(R.string.device_not_allowed) })
    }
}
