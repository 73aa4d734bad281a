// The host's part in the tests: the device's rules that Robolectric lacks, the device owner and the installed apps.
package com.zalroren.kiosk

import android.app.Activity
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.time.Duration

// Stands for the device's rule that the admin of its device owner is not removed (MainActivity.onCreate asks for it).
@Implements(DevicePolicyManager::class)
class ShadowDeviceOwnerPolicyManager : ShadowDevicePolicyManager() {
    @Implementation
    override fun removeActiveAdmin(admin: ComponentName) {
        // Removal is skipped only for the device owner's admin; every other admin goes through the
        // normal shadow removal.
        if (!isDeviceOwnerApp(admin.packageName)) super.removeActiveAdmin(admin)
    }
}

// Stands for a device's memory, seldom collected in the moment before a Snackbar's turn: SnackbarManager holds a
// waiting Snackbar only weakly, and the tests' JVM often drops the second one that MainActivity.onCreate shows.
@Implements(Snackbar::class)
class ShadowKeptSnackbar {
    /**
     * Robolectric injects the real Snackbar that this shadow stands in for.
     */
    @RealObject private lateinit var snackbar: Snackbar

    @Implementation
    fun show() {
        // The static list holds a strong reference, so the waiting Snackbar survives until the
        // resetter runs.
        kept.add(snackbar)
        // The direct reflector calls Snackbar's own show, bypassing this shadow, so the call does
        // not recurse back here.
        reflector(SnackbarShow::class.java, snackbar).show()
    }

    @ForType(Snackbar::class)
    interface SnackbarShow {
        @Direct fun show()
    }

    companion object {
        private val kept = mutableListOf<Snackbar>()

        /**
         * Robolectric runs resetters between tests, so Snackbars kept by one test never carry into
         * the next.
         */
        @Resetter @JvmStatic fun reset() = kept.clear()
    }
}

/**
 * These are getters, so each access reads the application that Robolectric creates for the current
 * test.
 */
val app: Context get() = RuntimeEnvironment.getApplication()
/**
 * Tests seed and read the app's settings here, and their assertions show that MainActivity writes
 * to the same file.
 */
val prefs get() = app.getSharedPreferences("PREFERENCE_INIT", Context.MODE_PRIVATE)
val dpm get() = app.getSystemService(DevicePolicyManager::class.java)!!

// What `dpm set-device-owner` does on a device
fun makeDeviceOwner() {
    shadowOf(dpm).setDeviceOwner(MyDeviceAdminReceiver.getComponentName(app))
}

// Installs an app whose launcher activity is <pkg>.Main
fun installApp(pkg: String) {
    val main = ComponentName(pkg, "$pkg.Main")
    // The activity is added only once even on repeat calls, and its MAIN/LAUNCHER filter is what a
    // launcher query matches.
    shadowOf(app.packageManager).addActivityIfNotPresent(main)
    shadowOf(app.packageManager).addIntentFilterForActivity(main,
        IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/**
 * Advances the main looper's clock by the given seconds and runs every task due by then; with 0,
 * only already-due tasks run.
 */
fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

// Text of the Snackbar on screen, once the ones before it are gone
fun snackbar(activity: Activity): String? {
    idle()
    // Returns null when no Snackbar text view is in the activity's hierarchy, which a test with
    // nothing shown expects.
    return activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
}

/**
 * This is the most recently created dialog even after it has been dismissed, which is why
 * KioskTest checks isShowing.
 */
val dialog: AlertDialog get() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
val AlertDialog.title: String get() = shadowOf(this).title.toString()

fun AlertDialog.press(button: Int) {
    getButton(button).performClick()
    // Running due tasks lets the click's posted work, such as dismissal and any dialog it opens,
    // finish before the caller asserts.
    idle(0)
}
