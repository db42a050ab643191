/*
 * Holds shared helpers: logging under one tag at four levels, escaping text for JavaScript
 * strings, posting events on the default EventBus, reading the device model, and reading the
 * portal settings from the default SharedPreferences.
 */
package unnamed

import android.os.Build
import android.util.Log
import androidx.preference.PreferenceManager
import org.greenrobot.eventbus.EventBus
import ru.dienet.wolfy.tv.appcore.model.App

private const val TAG = "AndroidStb"

enum class LogLevel { DEBUG, INFO, WARNING, ERROR }

fun logWithLevel(message: String, level: LogLevel, throwable: Throwable? = null) {
    when (level) {
        LogLevel.DEBUG -> Log.d(TAG, message, throwable)
        LogLevel.INFO -> Log.i(TAG, message, throwable)
        LogLevel.WARNING -> Log.w(TAG, message, throwable)
        LogLevel.ERROR -> Log.e(TAG, message, throwable)
    }
}

fun logDebug(message: String) = logWithLevel(message, LogLevel.DEBUG)

fun logInfo(message: String) = logWithLevel(message, LogLevel.INFO)

fun logWarning(throwable: Throwable, message: String) = logWithLevel(message, LogLevel.WARNING, throwable)

fun Throwable.logException(level: LogLevel) = logWithLevel(toString(), level, this)

/**
 * Escapes a text for a single-quoted JavaScript string.
 */
fun escapeJs(text: String): String = text
    .replace("\\", "\\\\")
    .replace("'", "\\'")
    .replace("\n", "\\n")
    .replace("\r", "\\r")

object EventDispatcher {
    fun post(event: Any) = EventBus.getDefault().post(event)
}

typealias ErrorEventHandler = EventDispatcher

object DeviceInfo {
    fun getModel(): String = Build.MODEL
}

/**
 * The portal URL and the allowed device models, from the app's settings.
 */
class PortalUrlProvider {
    fun url(): String? = preferences().getString("portalUrl", null)

    companion object {
        /**
         * The models allowed to use the app, or null when any model may.
         */
        fun list(): List<String>? = preferences().getStringSet("allowedDevices", null)?.toList()

        // Goes through App.getInstance, so either reader throws on the unset lateinit field if it
        // is called before App.onCreate.
        private fun preferences() = PreferenceManager.getDefaultSharedPreferences(App.getInstance())
    }
}
