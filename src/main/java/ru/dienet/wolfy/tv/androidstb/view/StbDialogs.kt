/*
 * Builds the box's alert dialogs; the SSL dialog turns the user's choice into a proceed or cancel
 * on the WebView SslErrorHandler, and can store a preference that skips the question next time.
 */
package ru.dienet.wolfy.tv.androidstb.view

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.webkit.SslErrorHandler
import ru.dienet.wolfy.tv.androidstb.R
import unnamed.logDebug

class StbDialogs(private val activity: Activity) {
    /**
     * Asks whether to load a page despite its SSL error; "always" stores preferenceSslErrorIgnore.
     */
    fun showSslErrorDialog(
        handler: SslErrorHandler?,
        sharedPrefs: SharedPreferences,
        primaryError: Int,
        titleResId: Int,
        onCancelListener: DialogInterface.OnCancelListener
    ) {
        logDebug("SSL error dialog for error $primaryError")
        AlertDialog.Builder(activity)
            .setTitle(titleResId)
            .setPositiveButton(R.string.ssl_error_proceed) { _, _ -> handler?.proceed() }
            .setNeutralButton(R.string.ssl_error_ignore_always) { _, _ ->
                sharedPrefs.edit().putBoolean("preferenceSslErrorIgnore", true).apply()
                handler?.proceed()
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
            .setOnCancelListener {
                // Both the Cancel button and the back key arrive here, so the handler is cancelled
                // before the caller's listener runs; the two proceed buttons only dismiss the
                // dialog, which does not call this listener.
                handler?.cancel()
                onCancelListener.onCancel(it)
            }
            .show()
    }
}
