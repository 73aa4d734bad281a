/*
 * Checks the kiosk flow end to end under Robolectric: opening with and without device owner, the
 * policies and lock task applied when the saved state says to start, the countdown that launches
 * the chosen apps in turn, and leaving through the password dialog. kioskOn seeds device owner,
 * three installed apps, a password and the start flag before launch, so every test that uses it
 * begins inside the kiosk. launch sends MAIN/LAUNCHER the way a launcher opens the app. The
 * assertions read the results back from the shadow DevicePolicyManager, UserManager,
 * ActivityManager and PackageManager.
 */
package com.zalroren.kiosk

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.admin.DeviceAdminInfo
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.UserManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class KioskTest {
    /**
     * The kiosk's own package is expected last in the lock-task allowlist and as the owner of the
     * preferred home activity.
     */
    private val kiosk = app.packageName
    /**
     * These are getters, so each test reads the system service of its own application.
     */
    private val activityManager get() = app.getSystemService(ActivityManager::class.java)!!
    private val userManager get() = app.getSystemService(UserManager::class.java)!!

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()

    // Dono do dispositivo, senha e três apps escolhidos: a abertura liga o quiosque
    private fun kioskOn(): MainActivity {
        makeDeviceOwner()
        installApp("com.example.a")
        installApp("com.example.b")
        installApp("com.example.c")
        // commit finishes before launch, so onCreate sees the flag, the password and the app list,
        // which uses the same bracketed form the app saves.
        prefs.edit().putBoolean("startKioskModeInit", true).putString("userSavedPsw", "1234")
            .putString("savedArrayPackagesListToInit", "[com.example.a, com.example.b, com.example.c]").commit()
        return launch()
    }

    @Test
    fun startShowsVersionAndNotDeviceOwner() {
        val activity = launch()
        // With no saved orientation the default is sensor landscape, and the Snackbar reports no
        // device owner because this launch skips makeDeviceOwner.
        assertEquals("${app.getString(R.string.version)} 1.1", activity.requireViewById<TextView>(R.id.version).text)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertEquals(app.getString(R.string.not_device_owner), snackbar(activity))
    }

    @Test
    fun startKioskAppliesPoliciesAndLaunchesTheAppsAfterTheCountdown() {
        // The 3-second delay between apps is saved before kioskOn so that opening reads it.
        prefs.edit().putLong("userSavedDelay", 3).commit()
        val activity = kioskOn()
        val admin = MyDeviceAdminReceiver.getComponentName(app)
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        // The lock-task allowlist holds the three chosen apps followed by the kiosk itself, in
        // that order.
        assertArrayEquals(arrayOf("com.example.a", "com.example.b", "com.example.c", kiosk), dpm.getLockTaskPackages(admin))
        // Only the home and global-actions features remain enabled during lock task.
        assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_HOME or DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS,
            dpm.getLockTaskFeatures(admin))
        // Updates are limited to a window from 60 to 120 minutes after midnight.
        assertEquals(60, dpm.systemUpdatePolicy!!.installWindowStart)
        assertEquals(120, dpm.systemUpdatePolicy!!.installWindowEnd)
        val homes = mutableListOf<ComponentName>()
        // The filters list is filled too but not checked; only the preferred activity,
        // MainActivity, is compared.
        shadowOf(app.packageManager).getPersistentPreferredActivities(mutableListOf<IntentFilter>(), homes, kiosk)
        assertEquals(listOf(ComponentName(kiosk, MainActivity::class.java.name)), homes)
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.lockTaskModeState)
        // The fullscreen flag must be among the decor view's system UI visibility bits.
        assertTrue(activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0)
        assertEquals(app.getString(R.string.timer), dialog.title)

        val started = shadowOf(activity)
        // nextStartedActivity removes each start it returns, so null means nothing new. Nothing
        // starts in the first 10 seconds, and the first app starts by second 11, when the timer
        // dialog has closed.
        idle(10)
        assertNull(started.nextStartedActivity)
        idle(1)
        assertEquals("com.example.a", started.nextStartedActivity.component!!.packageName)
        assertFalse(dialog.isShowing)
        // Each following app starts within the third second after the previous one, matching the
        // saved delay: b by second 14 and c by second 17.
        idle(2)
        assertNull(started.nextStartedActivity)
        idle(1)
        assertEquals("com.example.b", started.nextStartedActivity.component!!.packageName)
        idle(2)
        assertNull(started.nextStartedActivity)
        idle(1)
        assertEquals("com.example.c", started.nextStartedActivity.component!!.packageName)
    }

    @Test
    fun startKioskCancelledOrNotReady() {
        val started = shadowOf(kioskOn())
        // The negative button cancels the countdown, and 15 seconds later no app has started.
        dialog.press(AlertDialog.BUTTON_NEGATIVE)
        idle(15)
        assertNull(started.nextStartedActivity)

        // sem senha: define a senha; com senha e sem apps: lista de apps
        prefs.edit().clear().commit()
        // With the preferences cleared there is no password, so opening goes straight to the
        // define-password dialog.
        val activity = launch()
        assertEquals(app.getString(R.string.define_psw), dialog.title)
        prefs.edit().putBoolean("startKioskModeInit", true).putString("userSavedPsw", "1234").commit()
        // With a password but no saved apps, the start button opens the app list instead.
        activity.requireViewById<View>(R.id.btStartLockTask).performClick()
        assertEquals(app.getString(R.string.show_package_list_title), dialog.title)
    }

    @Test
    fun startButtonWithoutDeviceOwnerSaysSo() {
        prefs.edit().putBoolean("startKioskModeInit", false).commit()
        val activity = launch()
        // With the flag off, opening shows no Snackbar even after 3 seconds; the start button then
        // sets the flag before reporting the missing device owner.
        idle(3)
        assertNull(snackbar(activity))
        activity.requireViewById<View>(R.id.btStartLockTask).performClick()
        assertTrue(prefs.getBoolean("startKioskModeInit", false))
        assertEquals(app.getString(R.string.not_device_owner), snackbar(activity))
    }

    /**
     * Long-presses the stop icon, types the password into the dialog's single field and presses
     * OK.
     */
    private fun leave(activity: MainActivity, password: String) {
        activity.requireViewById<View>(R.id.iconStopLockTask).performLongClick()
        assertEquals(app.getString(R.string.inform_password), dialog.title)
        (shadowOf(dialog).view as EditText).setText(password)
        dialog.press(AlertDialog.BUTTON_POSITIVE)
    }

    @Test
    fun leaveKioskWithTheSavedPassword() {
        val activity = kioskOn()
        leave(activity, "1234")
        // The correct password clears the flag, empties the allowlist, lifts the factory-reset
        // restriction, ends lock task and finishes the activity.
        assertFalse(prefs.getBoolean("startKioskModeInit", true))
        assertEquals(0, dpm.getLockTaskPackages(MyDeviceAdminReceiver.getComponentName(app)).size)
        assertFalse(userManager.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager.lockTaskModeState)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leaveKioskWithTodaysCodeOrTheMasterPassword() {
        // Each candidate gets a fresh kiosk: the first is built from today's date behind a fixed
        // prefix, and the second is a fixed master password. The password doubles as the assertion
        // message, so a failure names it.
        for (password in listOf("cfy" + SimpleDateFormat("yyyyMMdd").format(Date()), "MASTER_PASSWORD_PLACEHOLDER")) {
            val activity = kioskOn()
            leave(activity, password)
            assertTrue(password, activity.isFinishing)
        }
    }

    @Test
    fun leaveKioskRefusesWrongAndEmptyPasswords() {
        val activity = kioskOn()
        leave(activity, "4321")
        // Wrong and empty passwords produce different messages, and both leave lock task on and
        // the activity running.
        assertEquals(app.getString(R.string.incorrect_password), snackbar(activity))
        leave(activity, "")
        assertEquals(app.getString(R.string.psw_not_informed), snackbar(activity))
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.lockTaskModeState)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun deviceAdminReceiverAndHomeActivity() {
        // Queries the kiosk's receivers for the admin-enabled action; single fails unless exactly
        // one matches, and DeviceAdminInfo reads that receiver's admin metadata.
        val admins = app.packageManager.queryBroadcastReceivers(
            Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(kiosk), PackageManager.GET_META_DATA)
        assertEquals(MyDeviceAdminReceiver.getComponentName(app), DeviceAdminInfo(app, admins.single()).component)
        // MainActivity must resolve for MAIN with HOME inside the kiosk package, which lets it
        // serve as the persistent preferred home.
        val home = app.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(kiosk), 0)!!
        assertEquals(MainActivity::class.java.name, home.activityInfo.name)
    }
}
