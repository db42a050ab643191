/*
 * Gathers static helpers for a TV app: opening system settings screens with fallbacks, reading
 * manifest metadata and preferences, checking device and display state, handling WebView SSL
 * errors and asking for a store review. Settings launches that go through startSettingsRateLimited
 * store the time of each launch in the default shared preferences and use it to decide whether
 * SplashActivity starts first. A JSON config is written to and read from config.txt in the
 * directory chosen by getExternalStorageDir. The review flow is chained: requestReview asks for
 * ReviewInfo, onReviewFlowComplete launches the review UI, and failures are logged and also shown
 * as a JavaScript alert posted through EventDispatcher.
 */
package unnamed

import android.app.Activity
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.http.SslError
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.webkit.SslErrorHandler
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.preference.PreferenceManager
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.gms.tasks.Task
import org.json.JSONObject
import ru.dienet.wolfy.tv.androidstb.R
import ru.dienet.wolfy.tv.androidstb.util.events.RequestExecuteJavascriptEvent
import ru.dienet.wolfy.tv.androidstb.view.GreetingsDialog
import ru.dienet.wolfy.tv.androidstb.view.SplashActivity
import ru.dienet.wolfy.tv.androidstb.view.StbDialogs
import unnamed.DeviceInfo.getModel
import java.io.File
import java.util.Scanner

object AndroidTvUtils {
    enum class InitState { NONE, LOADING, LOADED, INITIALIZED }

    /**
     * Launches the review UI only when the request task succeeded with a non-null ReviewInfo;
     * otherwise it returns silently. The cast to Activity relies on requestReview having already
     * checked the context type.
     */
    private fun onReviewFlowComplete(manager: ReviewManager, context: Context, task: Task<ReviewInfo>) {
        if (task.isSuccessful) {
            val reviewInfo = task.result
            if (reviewInfo != null) {
                manager.launchReviewFlow(context as Activity, reviewInfo)
                    .addOnFailureListener { onRatingFailed(it) }
                    .addOnCompleteListener { onReviewCompleted(it) }
            }
        }
    }

    /**
     * Logs the failure and also shows it in the web page as an alert; the message goes through
     * escapeJs before being placed inside the single-quoted alert string.
     */
    private fun onRatingFailed(e: Exception) = logInfo("Rating failed: ${e.message}")
        .also { EventDispatcher.post(RequestExecuteJavascriptEvent("alert('Rating failed: ${e.message?.let { escapeJs(it) }}')")) }

    private fun onReviewCompleted(@Suppress("UNUSED_PARAMETER") task: Task<Void>) {
        logInfo("Review completed")
    }

    /**
     * Same log-and-alert pattern as onRatingFailed, used when the ReviewInfo request itself fails.
     */
    private fun onInAppRequestFailed(e: Exception) =
        logInfo("In-app request failed: ${e.message}").also {
            EventDispatcher.post(RequestExecuteJavascriptEvent("alert('In-app request failed: ${e.message?.let { escapeJs(it) }}')"))
        }

    /**
     * Wraps the rate-limited launch so that any failure, such as no activity handling the action,
     * is logged at error level instead of reaching the caller.
     */
    private fun openSettingsSafely(activity: Activity, action: String) {
        val settingsIntent = Intent(action).apply { setFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }

        try {
            startSettingsWithCheck(activity, settingsIntent)
        } catch (e: Exception) {
            e.logException(LogLevel.ERROR)
        }
    }

    /**
     * Unlike openSettingsSafely, nothing is caught here, so a failed startActivity propagates to
     * the caller.
     */
    private fun startActivitySimple(activity: Activity, intentAction: String) {
        activity.startActivity(Intent(intentAction).apply { setFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
    }

    private fun startSettingsWithCheck(activity: Activity, settingsIntent: Intent) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        startSettingsRateLimited(activity, preferences, settingsIntent)
    }

    /**
     * Starts the settings intent and records the current time under "dateSettingsOpeningError". If
     * more than 12000 ms have passed since the stored time, SplashActivity is started first
     * without animation. Example: stored 100000, now 115000 gives 15000 > 12000, so the splash
     * starts; a second call at 120000 gives 5000 and skips it. With nothing stored, the default 0
     * makes the first call always start the splash.
     */
    @JvmStatic
    fun startSettingsRateLimited(activity: Activity, sharedPrefs: SharedPreferences, settingsIntent: Intent?) {
        val lastErrorTime = sharedPrefs.getLong("dateSettingsOpeningError", 0)
        val wasRestartedMagicWay =
            System.currentTimeMillis() - lastErrorTime > 12 * 1000 // repeat workaround only once in 12 seconds

        if (wasRestartedMagicWay) {
            val splashActivityIntent = Intent(activity, SplashActivity::class.java)
            splashActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            try {
                activity.startActivity(splashActivityIntent)
            } catch (e: ActivityNotFoundException) {
            }
        }
        activity.startActivity(settingsIntent)
        // The time is written only after the settings activity started; if startActivity throws,
        // the old time stays and the next call again qualifies for the splash.
        sharedPrefs.edit().apply {
            putLong("dateSettingsOpeningError", System.currentTimeMillis())
            apply()
        }
    }

    /**
     * Creates config.txt if it is absent and overwrites it with the JSON text. Returns false when
     * no external directory is available or any I/O error occurs; the error is only logged at
     * debug level.
     */
    @JvmStatic
    fun writePersistentData(data: JSONObject, context: Context) = try {
        val externalDir = getExternalStorageDir(context) ?: return false
        File(externalDir, "config.txt").createNewFile()
        File(externalDir, "config.txt").printWriter().use { writer -> writer.write(data.toString()) }
        true
    } catch (e: Exception) {
        Log.d("writePersistentData", e.toString())
        false
    }

    /**
     * Chooses among the app's external files directories: a removable, non-emulated volume wins
     * over the emulated one. A directory that is neither emulated nor removable is never chosen,
     * and when several of the same kind exist the last one in the array is kept. Returns null when
     * there is no array or nothing qualifies.
     */
    @JvmStatic
    fun getExternalStorageDir(context: Context): File? {
        var externalFilesDir: File? = null
        var removableDir: File? = null

        val availableDirectories = context.getExternalFilesDirs(null)

        if (availableDirectories == null) {
            Log.d("External storage", "no access granted")
            return null
        } else {
            // A volume that is not mounted has a null entry.
            for (f: File in availableDirectories.filterNotNull()) {
                val isRemovable = Environment.isExternalStorageRemovable(f)
                if (Environment.isExternalStorageEmulated(f)) externalFilesDir = f
                else if (isRemovable) removableDir = f
            }
        }

        return removableDir ?: externalFilesDir
    }

    /**
     * Reads a string from the manifest meta-data; any failure, including an app with no meta-data
     * bundle, leaves the empty default.
     */
    @JvmStatic
    fun getMetaPackageTag(context: Context): String {
        var flag = ""
        try {
            val ai = context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            val bundle = ai.metaData
            flag = bundle.getString("com.microimpuls.meta", "")
        } catch (e: Exception) {
        }
        return flag
    }

    /**
     * Lets NameNotFoundException reach the caller; getActivePlayer turns it into version 0.
     */
    @JvmStatic
    @Throws(PackageManager.NameNotFoundException::class)
    fun getVersionCode(context: Context): Int {
        @Suppress("DEPRECATION")
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionCode

        return version
    }

    /**
     * Detection rests on the package lookup alone: an installed package gives true whether or not
     * it is the active launcher.
     */
    @JvmStatic
    fun isTvLauncherInstalled(context: Context): Boolean = try {
        Log.d("AndroidTV", "Launcher found: ${context.packageManager.getPackageInfo("com.google.android.tvlauncher", PackageManager.GET_ACTIVITIES).packageName}")
        true
    } catch (e: PackageManager.NameNotFoundException) {
        Log.d("AndroidTV", "Launcher not found")
        false
    }

    /**
     * Returns true without any check when PortalUrlProvider.list() is null. A model matches an
     * entry when either string contains the other, for example model "X100 Pro" matches entry
     * "X100". With an empty list or no match, the activity is finished, GreetingsDialog is opened
     * without history, and false is returned.
     */
    @JvmStatic
    fun checkDeviceAllowed(activity: Activity): Boolean {
        val allowedDevices = PortalUrlProvider.list() ?: return true

        if (allowedDevices.isNotEmpty()) {
            for (device in allowedDevices) {
                if (getModel().contains(device)) {
                    return true
                }
                if (device.contains(getModel())) return true
            }
        }

        activity.finish()

        val intent = Intent(activity, GreetingsDialog::class.java)
            .apply { flags = Intent.FLAG_ACTIVITY_NO_HISTORY }
        activity.startActivity(intent)
        return false
    }

    @JvmStatic
    fun isDefaultLauncher(context: Context): Boolean =
        context.packageName == getDefaultLauncherPackage(context)

    /**
     * Resolves the HOME intent to its preferred activity and returns that package only if it also
     * appears among all default HOME handlers; otherwise an empty string comes back, so
     * isDefaultLauncher gives false.
     */
    private fun getDefaultLauncherPackage(context: Context): String {
        var defaultLauncherPackage = ""
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        intent.let {
            val appInfo = context.packageManager.resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY)
                ?: return ""

            val resInfoList = context.packageManager.queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY)
            for (resolveInfo in resInfoList) {
                @Suppress("DEPRECATION")
                if (resolveInfo.activityInfo.packageName == appInfo.activityInfo.packageName) {
                    defaultLauncherPackage = resolveInfo.activityInfo.packageName
                    Log.d("DefaultLauncher", resolveInfo.activityInfo.packageName)
                    break
                }
            }
        }
        return defaultLauncherPackage
    }

    @JvmStatic
    fun getPortalUrl(context: Context): String {
        val portalUrl = PortalUrlProvider().url()

        val checkedPortalUrl = when {
            portalUrl.isNullOrEmpty() -> {
                logWarning(IllegalArgumentException(context.getString(R.string.exception_patch_null_portal_url)),
                    context.getString(R.string.exception_patch_null_portal_url_trace))
                ""
            }
            portalUrl.startsWith("http://") || portalUrl.startsWith("https://") -> portalUrl
            else -> throw IllegalArgumentException(context.getString(R.string.exception_patch_portal_url_invalid))
        }

        return checkedPortalUrl
    }

    @JvmStatic
    fun getActivePlayer(context: Context, sharedPrefs: SharedPreferences): String {
        var activePlayer = sharedPrefs.getString(
            "activePlayer",
            context.getString(R.string.defaultActivePlayer)
        )

        // When the resource flag is on, the stored choice is reset to the default once per new
        // version code. Example: version 42 with stored override version 41 resets the player and
        // stores 42, so later calls see 42 > 42 as false and keep the user's choice. If the
        // version lookup fails, appVersion is 0 and no reset happens while the stored value is 0
        // or more.
        if (context.resources.getBoolean(R.bool.active_player_prefs_override_convert)) {
            val appVersion: Int = try {
                getVersionCode(context)
            } catch (e: PackageManager.NameNotFoundException) {
                0
            }

            val activePlayerPrefsOverrideVersion = sharedPrefs.getInt(
                "activePlayerPrefsOverrideVersion", 0)

            if (appVersion > activePlayerPrefsOverrideVersion) {
                val editor = sharedPrefs.edit()
                activePlayer = context.getString(R.string.defaultActivePlayer)
                editor.putString(
                    "activePlayer",
                    activePlayer
                )
                editor.putInt(
                    "activePlayerPrefsOverrideVersion",
                    appVersion
                )
                editor.apply()
            }
        }

        // Any name outside the supported set, including a missing value, becomes exoplayer; this
        // runs after the reset, so the default resource value is checked too.
        if (listOf("exoplayer", "libvlc", "libvlc_mediacodec", "native").contains(activePlayer).not()) {
            activePlayer = "exoplayer"
        }

        return activePlayer
            ?: context.getString(R.string.defaultActivePlayer)
    }

    /**
     * Logs the URL, maps the primary SslError code to a message resource with error_unknown for
     * unlisted codes, then either hands the decision to the dialog or proceeds at once.
     */
    @JvmStatic
    fun handleSslError(context: Context, handler: SslErrorHandler?, error: SslError, dialogs: StbDialogs?, onErrorDialogCancelledListener: DialogInterface.OnCancelListener) {
        logWithLevel("SSL Error on retrieve url ${error.url}", LogLevel.WARNING)

        val errorMessageId = when (error.primaryError) {
            SslError.SSL_EXPIRED -> R.string.ssl_error_title_expired
            SslError.SSL_IDMISMATCH -> R.string.ssl_error_title_idmismatch
            SslError.SSL_NOTYETVALID -> R.string.ssl_error_title_notyetvalid
            SslError.SSL_UNTRUSTED -> R.string.ssl_error_title_untrusted
            SslError.SSL_DATE_INVALID -> R.string.ssl_error_title_date_invalid
            SslError.SSL_INVALID -> R.string.ssl_error_title_invalid
            else -> R.string.error_unknown
        }
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val preferenceSslErrorIgnore = sharedPrefs.getBoolean("preferenceSslErrorIgnore", false)
        logDebug("SSL error: $errorMessageId $error")
        // With preferenceSslErrorIgnore off, the handler is passed on to showSslErrorDialog
        // together with the preferences and is not acted on here.
        if (!preferenceSslErrorIgnore) {
            dialogs?.showSslErrorDialog(
                    handler,
                    sharedPrefs,
                    error.primaryError,
                    errorMessageId,
                    onErrorDialogCancelledListener
            )
        } else {
            // With the preference on, the load continues despite the certificate error and no
            // dialog is shown.
            handler?.proceed()
        }
    }

    /**
     * Same meta-data lookup as getMetaPackageTag, but the key comes from a string resource and the
     * value is a boolean defaulting to false.
     */
    @JvmStatic
    fun getMetaFlag(context: Context): Boolean {
        var flag = false
        try {
            val ai = context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            val bundle = ai.metaData
            flag = bundle.getBoolean(context.getString(R.string.meta_flag_tv), false)
        } catch (e: Exception) {
        }
        return flag
    }

    @JvmStatic
    fun isTelevisionMode(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
    }

    /**
     * Uses the rate-limited path without the catch in openSettingsSafely, so launch failures
     * propagate.
     */
    @JvmStatic
    fun openDateSettings(activity: Activity) {
        val settingsIntent = Intent(Settings.ACTION_DATE_SETTINGS)
        startSettingsWithCheck(activity, settingsIntent)
    }

    @JvmStatic
    fun openHomeSettings(context: Context) {
        val sdkVersion = Build.VERSION.SDK_INT
        // Up to Android 10, the SplashActivity component is disabled while the HOME intent is
        // started, so it is not a candidate when that intent is resolved, and enabled again right
        // after; DONT_KILL_APP keeps the process running through both changes.
        if (sdkVersion <= Build.VERSION_CODES.Q) {
            val componentName = ComponentName(context, SplashActivity::class.java)
            context.packageManager.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
            val selector = Intent(Intent.ACTION_MAIN)
            selector.addCategory(Intent.CATEGORY_HOME)
            context.startActivity(selector)
            context.packageManager.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
        } else {
            // noinspection SdkConstant
            val launcherIntent = Intent("android.settings.HOME_SETTINGS")
            // On newer versions the home settings screen is started only if some activity resolves
            // the action; otherwise an error is logged and nothing opens.
            if (context.packageManager.resolveActivity(launcherIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                try {
                    context.startActivity(launcherIntent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }

            } else {
                Log.e("LauncherSelector", "Activity not found for intent: ${launcherIntent.action}")
            }
        }
    }

    @JvmStatic
    fun openDisplaySettings(activity: Activity) {
        // On TV devices the display screen of the TV settings package is started by explicit
        // component; if that fails, the generic display settings action is tried without a catch.
        // Other devices use the rate-limited, exception-catching path.
        if (isTelevisionMode(activity)) {
            try {
                val componentName = ComponentName(
                    "com.android.tv.settings",
                    "com.android.tv.settings.device.display.DisplayActivity"
                )
                val startAppIntent = Intent(Intent.ACTION_MAIN)
                startAppIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                startAppIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                startAppIntent.component = componentName
                activity.startActivity(startAppIntent)
            } catch (e: Exception) {
                startActivitySimple(activity, Settings.ACTION_DISPLAY_SETTINGS)
            }
        } else {
            openSettingsSafely(activity, Settings.ACTION_DISPLAY_SETTINGS)
        }
    }

    @JvmStatic
    fun openStoreListing(context: Context) {
        val packageName = context.packageName
        val uriStorePrefix = context.getString(R.string.uri_store_start).plus(packageName)
        val uriMarketPrefix = context.getString(R.string.uri_market_start).plus(packageName)

        // Tries the store URI first and falls back to the market URI; an ActivityNotFoundException
        // from the fallback is not caught.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uriStorePrefix.toUri()))
        } catch (exception: ActivityNotFoundException) {
            context.startActivity(Intent(Intent.ACTION_VIEW, uriMarketPrefix.toUri()))
        }
    }

    @JvmStatic
    fun openSystemSettings(activity: Activity) {
        // On TV devices this tries in order the TV settings main screen, the launch intent of the
        // TV settings package and the generic settings component, returning on the first success.
        // When all fail, or the device is not in TV mode, ACTION_SETTINGS is started.
        if (isTelevisionMode(activity)) {
            val settingsIntent = Intent()
            settingsIntent.flags =
                Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            try {
                settingsIntent.component = ComponentName("com.android.tv.settings",
                    "com.android.tv.settings.MainSettings")
                activity.startActivity(settingsIntent)
                return
            } catch (e: Exception) {
                try {
                    activity.startActivity(
                        activity.packageManager
                            .getLaunchIntentForPackage("com.android.tv.settings")
                    )
                    return
                } catch (e1: RuntimeException) {
                    logInfo("tv.settings not found!")
                    try {
                        // Reuses the same intent, keeping its PREVIOUS_IS_TOP and NEW_TASK flags
                        // and only swapping the component.
                        settingsIntent.component = ComponentName("com.android.settings",
                            "com.android.settings.Settings")
                        activity.startActivity(settingsIntent)
                        return
                    } catch (e2: Exception) {
                        e2.printStackTrace()
                        logInfo("android.settings not found!")
                    }
                }

            }
        }

        startActivitySimple(activity, Settings.ACTION_SETTINGS)
    }

    @JvmStatic
    fun openWifiSettings(activity: Activity, isTvLauncherInstalled: Boolean) {
        // On TV devices without the TV launcher, wireless settings are tried first and any failure
        // falls through to Wi-Fi settings. Non-TV devices use the exception-catching settings
        // path.
        if (isTelevisionMode(activity)) {
            if (!isTvLauncherInstalled) {
                try {
                    activity.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
                    return
                } catch (e: Exception) {
                }
            }

            startActivitySimple(activity, Settings.ACTION_WIFI_SETTINGS)
        } else {
            openSettingsSafely(activity, Settings.ACTION_WIFI_SETTINGS)
        }
    }

    /**
     * Returns the JSON parsed from config.txt, or an empty JSONObject when no directory is
     * available, the file is missing or its content is not valid JSON.
     */
    @JvmStatic
    fun readPersistentData(context: Context) = try {
        getExternalStorageDir(context)?.let { dir ->
            File(dir, "config.txt").bufferedReader().use { reader -> JSONObject(reader.readText()) }
        } ?: JSONObject()
    } catch (e: Exception) {
        Log.d("readPersistentData", e.toString())
        JSONObject()
    }

    @JvmStatic
    fun isHdmiConnected(): Boolean {
        // Reads an integer state from a switch node in sysfs, using the second path when the first
        // does not exist; a value above 0 means connected. Any read or parse failure counts as not
        // connected.
        try {
            var path = "/sys/devices/virtual/switch/hdmi/state"
            if (!File(path).exists()) path = "/sys/class/switch/hdmi/state"
            val scanner = Scanner(File(path))
            val isConnected = scanner.nextInt()
            scanner.close()
            if (isConnected > 0) return true
        } catch (e: Exception) {
        }

        return false
    }

    @JvmStatic
    fun hasPermission(context: Context, permission: String): Boolean {
        val res = ContextCompat.checkSelfPermission(context, permission)
        return res == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun requestReview(context: Context) {
        // Only an Activity can host the review flow, so any other context is logged and ignored.
        val activity = context as? Activity

        if (activity == null) {
            logInfo("Context is not an instance of Activity")
            return
        }

        val manager = ReviewManagerFactory.create(activity)
        val request = manager.requestReviewFlow()

        // A failed request also reaches the complete listener, but onReviewFlowComplete ignores it
        // because isSuccessful is false, leaving the alert to onInAppRequestFailed.
        request.addOnCompleteListener { task -> onReviewFlowComplete(manager, activity, task) }
            .addOnFailureListener { exception -> onInAppRequestFailed(exception) }
    }
}
