/*
 * Exercises AndroidTvUtils and StbDialogs under Robolectric. The tests cover settings and store
 * screens, persistent data on external storage, package and launcher info, the device allow list,
 * the portal URL, the player choice, SSL error dialogs, device state and the review request.
 * Started activities are read back through started(), preferences through the default
 * SharedPreferences, and the review result through an EventBus subscriber.
 */
package unnamed

import android.Manifest
import android.app.UiModeManager
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.webkit.SslErrorHandler
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import ru.dienet.wolfy.tv.androidstb.R
import ru.dienet.wolfy.tv.androidstb.util.events.RequestExecuteJavascriptEvent
import ru.dienet.wolfy.tv.androidstb.view.GreetingsDialog
import ru.dienet.wolfy.tv.androidstb.view.SplashActivity
import ru.dienet.wolfy.tv.androidstb.view.StbDialogs
import ru.dienet.wolfy.tv.appcore.model.App
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AndroidTvUtilsTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * A real SplashActivity for calls that need an Activity; it is built without an intent, so it
     * has no data and starts no player.
     */
    private val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    private val settingsComponent = ComponentName("com.android.settings", "com.android.settings.Settings")

    /**
     * The activities started since the last call, in order, each by its class name or else its action.
     */
    private fun started(): List<String?> =
        generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className ?: it.action }.toList().reversed()

    /**
     * From here on, Robolectric's UiModeManager shadow reports television mode, which the settings
     * helpers check.
     */
    private fun setTelevisionMode() {
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
    }

    /**
     * A ResolveInfo naming the component, so the package manager shadow can resolve an intent to
     * it.
     */
    private fun resolveInfo(component: ComponentName) = ResolveInfo().apply {
        activityInfo = ActivityInfo().apply {
            packageName = component.packageName
            name = component.className
        }
    }

    @Test
    fun opensSettingsRateLimited() {
        val splash = SplashActivity::class.java.name
        val before = System.currentTimeMillis()
        AndroidTvUtils.openDateSettings(activity)
        // The first opening in a test also starts SplashActivity ahead of the settings screen.
        assertEquals(listOf(splash, Settings.ACTION_DATE_SETTINGS), started())
        // The opening time is stored under dateSettingsOpeningError, at or after the moment the
        // call began.
        assertTrue(prefs.getLong("dateSettingsOpeningError", 0) >= before)
        AndroidTvUtils.startSettingsRateLimited(activity, prefs, Intent(Settings.ACTION_SETTINGS))
        // Right after that stored time, only the settings screen is started.
        assertEquals(listOf(Settings.ACTION_SETTINGS), started())
        // Moving the stored time 13 s back makes the next opening start SplashActivity again
        // before the settings screen.
        prefs.edit().putLong("dateSettingsOpeningError", System.currentTimeMillis() - 13_000).commit()
        AndroidTvUtils.startSettingsRateLimited(activity, prefs, Intent(Settings.ACTION_SETTINGS))
        assertEquals(listOf(splash, Settings.ACTION_SETTINGS), started())
    }

    @Test
    fun opensSettingsScreensInAndOutOfTvMode() {
        assertFalse(AndroidTvUtils.isTelevisionMode(activity))
        // Outside television mode each helper starts a plain Settings action, and the first
        // opening brings SplashActivity first.
        AndroidTvUtils.openDisplaySettings(activity)
        AndroidTvUtils.openWifiSettings(activity, false)
        AndroidTvUtils.openSystemSettings(activity)
        assertEquals(
            listOf(SplashActivity::class.java.name, Settings.ACTION_DISPLAY_SETTINGS, Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_SETTINGS),
            started()
        )

        setTelevisionMode()
        assertTrue(AndroidTvUtils.isTelevisionMode(activity))
        AndroidTvUtils.openDisplaySettings(activity)
        // In television mode the display screen is opened by class name in the TV settings app.
        assertEquals(listOf("com.android.tv.settings.device.display.DisplayActivity"), started())
        AndroidTvUtils.openWifiSettings(activity, false)
        AndroidTvUtils.openWifiSettings(activity, true)
        AndroidTvUtils.openSystemSettings(activity)
        // openWifiSettings(false) opens the wireless settings and openWifiSettings(true) the Wi-Fi
        // settings; the system screen is the TV settings app's main activity.
        assertEquals(
            listOf(Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_WIFI_SETTINGS, "com.android.tv.settings.MainSettings"),
            started()
        )

        // Without the TV settings app, the phone settings app is the next choice.
        shadowOf(app).checkActivities(true)
        // With checkActivities on, only resolvable intents start, and the phone Settings component
        // is now the one that resolves.
        shadowOf(app.packageManager).addActivityIfNotPresent(settingsComponent)
        AndroidTvUtils.openSystemSettings(activity)
        assertEquals(listOf(settingsComponent.className), started())
    }

    @Test
    fun opensHomeSettingsOnBothSidesOfQ() {
        AndroidTvUtils.openHomeSettings(activity)
        // At the default SDK level, nothing is started while no activity handles the home settings
        // action.
        assertEquals(emptyList<String>(), started())
        val homeSettings = Intent("android.settings.HOME_SETTINGS")
        // Once the action resolves, that action is started.
        shadowOf(app.packageManager).addResolveInfoForIntent(homeSettings, resolveInfo(settingsComponent))
        AndroidTvUtils.openHomeSettings(activity)
        assertEquals(listOf(homeSettings.action), started())

        // SDK_INT is lowered to Q for this one call; finally puts 35 back so the lower level does
        // not leak into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        try {
            AndroidTvUtils.openHomeSettings(activity)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        // On Q the test expects a MAIN intent with the HOME category.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, chooser.action)
        assertTrue(chooser.hasCategory(Intent.CATEGORY_HOME))
        // SplashActivity's component is left enabled after that intent starts.
        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, SplashActivity::class.java))
        )
    }

    @Test
    fun opensStoreListingWithMarketFallback() {
        AndroidTvUtils.openStoreListing(activity)
        // By default the URI built from uri_store_start and the package name is opened.
        assertEquals(app.getString(R.string.uri_store_start) + app.packageName, shadowOf(app).nextStartedActivity.dataString)

        val market = Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.uri_market_start) + app.packageName))
        // With checkActivities on and only the market URI resolving, the market URI is opened
        // instead.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(market, resolveInfo(ComponentName("com.android.vending", "Store")))
        AndroidTvUtils.openStoreListing(activity)
        assertEquals(market.dataString, shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun writesAndReadsPersistentData() {
        // Without emulated external storage, the write reports false and the read gives an empty
        // JSON object.
        assertFalse(AndroidTvUtils.writePersistentData(JSONObject().put("portal", "http://stb"), app))
        assertEquals(0, AndroidTvUtils.readPersistentData(app).length())

        val dir = app.getExternalFilesDirs(null).first()
        // Marks the first external files directory as emulated storage, so the write succeeds and
        // creates config.txt there.
        ShadowEnvironment.setExternalStorageEmulated(dir, true)
        assertTrue(AndroidTvUtils.writePersistentData(JSONObject().put("portal", "http://stb"), app))
        assertTrue(File(dir, "config.txt").isFile)
        assertEquals("http://stb", AndroidTvUtils.readPersistentData(app).getString("portal"))

        // A null entry in getExternalFilesDirs stands for an unavailable volume; the test expects
        // the helpers to pass over it and use dir.
        val withUnmountedVolume = object : ContextWrapper(app) {
            override fun getExternalFilesDirs(type: String?) = arrayOf(null, dir)
        }
        assertTrue(AndroidTvUtils.writePersistentData(JSONObject().put("portal", "http://stb2"), withUnmountedVolume))
        assertEquals("http://stb2", AndroidTvUtils.readPersistentData(withUnmountedVolume).getString("portal"))
    }

    @Test
    fun readsPackageAndLauncherInfo() {
        // These values come from the test app's manifest meta-data and version code.
        assertEquals("androidstb", AndroidTvUtils.getMetaPackageTag(app))
        assertTrue(AndroidTvUtils.getMetaFlag(app))
        assertEquals(1, AndroidTvUtils.getVersionCode(app))
        // Clearing the meta-data makes the tag fall back to an empty string and the flag to false.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = null
        assertEquals("", AndroidTvUtils.getMetaPackageTag(app))
        assertFalse(AndroidTvUtils.getMetaFlag(app))

        assertFalse(AndroidTvUtils.isTvLauncherInstalled(app))
        // The TV launcher check goes by whether its package name is installed.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.tvlauncher" })
        assertTrue(AndroidTvUtils.isTvLauncherInstalled(app))

        // The test expects the app to count as default launcher while SplashActivity's component
        // is enabled, and not after the component is disabled.
        assertTrue(AndroidTvUtils.isDefaultLauncher(app))
        app.packageManager.setComponentEnabledSetting(
            ComponentName(app, SplashActivity::class.java),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
        assertFalse(AndroidTvUtils.isDefaultLauncher(app))
    }

    @Test
    fun checksDeviceAllowList() {
        // With no allowedDevices set, every model is allowed.
        assertTrue(AndroidTvUtils.checkDeviceAllowed(activity))
        prefs.edit().putStringSet("allowedDevices", setOf("Box", Build.MODEL)).commit()
        // A list containing Build.MODEL allows the device and leaves the activity running.
        assertTrue(AndroidTvUtils.checkDeviceAllowed(activity))
        assertFalse(activity.isFinishing)

        prefs.edit().putStringSet("allowedDevices", setOf("Box")).commit()
        // A list without it refuses the device, finishes the activity and starts GreetingsDialog.
        assertFalse(AndroidTvUtils.checkDeviceAllowed(activity))
        assertTrue(activity.isFinishing)
        assertEquals(listOf(GreetingsDialog::class.java.name), started())
    }

    @Test
    fun checksPortalUrl() {
        // An unset portal URL gives an empty string and logs a warning with the
        // exception_patch_null_portal_url_trace text.
        assertEquals("", AndroidTvUtils.getPortalUrl(app))
        assertTrue(ShadowLog.getLogs().any { it.type == Log.WARN && it.msg == app.getString(R.string.exception_patch_null_portal_url_trace) })

        prefs.edit().putString("portalUrl", "https://portal.local/stb").commit()
        // An https URL comes back exactly as stored.
        assertEquals("https://portal.local/stb", AndroidTvUtils.getPortalUrl(app))
        prefs.edit().putString("portalUrl", "ftp://portal.local").commit()
        // An ftp URL is refused with an IllegalArgumentException carrying the
        // exception_patch_portal_url_invalid text.
        val error = assertThrows(IllegalArgumentException::class.java) { AndroidTvUtils.getPortalUrl(app) }
        assertEquals(app.getString(R.string.exception_patch_portal_url_invalid), error.message)
    }

    @Test
    fun choosesActivePlayer() {
        // When nothing is stored the choice is exoplayer; a known value is kept, and an unknown
        // one such as mplayer falls back to exoplayer.
        assertEquals("exoplayer", AndroidTvUtils.getActivePlayer(app, prefs))
        prefs.edit().putString("activePlayer", "libvlc_mediacodec").commit()
        assertEquals("libvlc_mediacodec", AndroidTvUtils.getActivePlayer(app, prefs))
        prefs.edit().putString("activePlayer", "mplayer").commit()
        assertEquals("exoplayer", AndroidTvUtils.getActivePlayer(app, prefs))

        // With the override on, a newer version resets the choice to the default once.
        val overriding = object : ContextWrapper(app) {
            // This Resources constructor is deprecated; the wrapper needs it so it can override
            // getBoolean.
            @Suppress("DEPRECATION")
            private val resources = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
                // Answers true only for the override flag and defers to the real resources for
                // every other id.
                override fun getBoolean(id: Int) = id == R.bool.active_player_prefs_override_convert || super.getBoolean(id)
            }

            override fun getResources() = resources
        }
        prefs.edit().putString("activePlayer", "libvlc").commit()
        // The first call with the override on resets the stored libvlc to exoplayer.
        assertEquals("exoplayer", AndroidTvUtils.getActivePlayer(overriding, prefs))
        prefs.edit().putString("activePlayer", "libvlc").commit()
        // Stored again, libvlc is kept, so the reset happens only once.
        assertEquals("libvlc", AndroidTvUtils.getActivePlayer(overriding, prefs))
    }

    @Test
    fun handlesSslErrors() {
        val calls = ArrayList<String>()
        // Records proceed and cancel in calls instead of acting on a real connection.
        val handler = object : SslErrorHandler() {
            override fun proceed() {
                calls.add("proceed")
            }

            override fun cancel() {
                calls.add("cancel")
            }
        }
        val certificate = SslCertificate("portal", "authority", "2026-01-01", "2026-02-01")
        val dialogs = StbDialogs(activity)
        // Shows the dialog for one error code, clicks a button, and runs the main looper so the
        // queued click is handled; it returns the dialog's title.
        fun showAndClick(error: Int, button: Int): String {
            AndroidTvUtils.handleSslError(activity, handler, SslError(error, certificate, "https://portal"), dialogs) { calls.add("cancelled") }
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            dialog.getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(dialog).title.toString()
        }

        // An expired certificate gets the expired title, and the positive button calls proceed
        // only.
        assertEquals(app.getString(R.string.ssl_error_title_expired), showAndClick(SslError.SSL_EXPIRED, DialogInterface.BUTTON_POSITIVE))
        assertEquals(listOf("proceed"), calls)
        calls.clear()
        assertEquals(app.getString(R.string.ssl_error_title_untrusted), showAndClick(SslError.SSL_UNTRUSTED, DialogInterface.BUTTON_NEGATIVE))
        // Cancel calls handler.cancel and then the caller's listener, in that order.
        assertEquals(listOf("cancel", "cancelled"), calls)
        calls.clear()
        // An unknown code such as -1 gets the generic title; the always-proceed button calls
        // proceed and stores the preference.
        assertEquals(app.getString(R.string.error_unknown), showAndClick(-1, DialogInterface.BUTTON_NEUTRAL))
        assertEquals(listOf("proceed"), calls)
        calls.clear()

        // "Always proceed" stored the preference: the next error proceeds with no dialog.
        val lastDialog = ShadowAlertDialog.getLatestAlertDialog()
        AndroidTvUtils.handleSslError(activity, handler, SslError(SslError.SSL_IDMISMATCH, certificate, "https://portal"), dialogs) {}
        assertEquals(listOf("proceed"), calls)
        // No new dialog was shown: the latest dialog is still the one from the always-proceed
        // click.
        assertTrue(lastDialog === ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun readsDeviceState() {
        // Under Robolectric, no HDMI connection is reported.
        assertFalse(AndroidTvUtils.isHdmiConnected())
        // hasPermission follows the permissions granted to the application.
        assertFalse(AndroidTvUtils.hasPermission(app, Manifest.permission.CAMERA))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertTrue(AndroidTvUtils.hasPermission(app, Manifest.permission.CAMERA))
    }

    @Test
    fun reportsFailedReviewRequest() {
        val scripts = ArrayList<String>()
        val subscriber = object {
            @Subscribe
            fun onScript(event: RequestExecuteJavascriptEvent) {
                scripts.add(event.script)
            }
        }
        // The subscriber is removed in finally, so the default EventBus carries no stale
        // subscriber into other tests.
        EventBus.getDefault().register(subscriber)
        try {
            // With the application context, the request only logs that the context is not an
            // Activity.
            AndroidTvUtils.requestReview(app)
            AndroidTvUtils.requestReview(activity)
            // Runs queued main-looper work before the subscriber is removed; the checks below
            // expect one script by then.
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            EventBus.getDefault().unregister(subscriber)
        }
        assertTrue(ShadowLog.getLogs().any { it.msg == "Context is not an instance of Activity" })
        // Exactly one script must have been posted, and stripping the alert wrapper leaves the
        // failure message.
        val message = scripts.single().removePrefix("alert('In-app request failed: ").removeSuffix("')")
        // The regex finds a single quote with no backslash before it, so the message must be
        // non-empty and fully escaped for the single-quoted alert.
        assertTrue(message, message.isNotEmpty() && !message.contains(Regex("(?<!\\\\)'")))
    }
}
