/*
 * Drives MainActivity's dialogs under Robolectric as a user would: it opens them by click or long
 * press, types into their fields and presses their buttons, then reads the resulting Snackbar and
 * SharedPreferences. Each test starts from launch, which makes the app device owner and turns off
 * the start flag so that opening does not start the kiosk. The helpers rely on Host.kt: dialog is
 * always the latest AlertDialog, and press and snackbar advance the main looper so posted work
 * runs before any assertion. The tests cover defining and changing the password, the app checklist
 * and its saved selection, and the delay and orientation settings reached from the list's neutral
 * button.
 */
package com.zalroren.kiosk

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.pm.ActivityInfo
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    // Dono do dispositivo, fora do quiosque
    private fun launch(): MainActivity {
        makeDeviceOwner()
        // commit writes synchronously, unlike apply, so the activity built on the next line
        // already reads the flag.
        prefs.edit().putBoolean("startKioskModeInit", false).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * The tests rely on this long press opening the app list when lock task is off and a password
     * dialog when it is locked.
     */
    private fun MainActivity.longPressStop() = requireViewById<View>(R.id.iconStopLockTask).performLongClick()

    /**
     * Fills the latest dialog's fields in order and presses OK. A LinearLayout view is treated as
     * a column of EditTexts, and any other view as a single EditText; zip ignores extra texts and
     * leaves extra fields untouched.
     */
    private fun confirm(vararg texts: String) {
        val fields = when (val view = shadowOf(dialog).view) {
            is LinearLayout -> (0 until view.childCount).map { view.getChildAt(it) as EditText }
            else -> listOf(view as EditText)
        }
        fields.zip(texts).forEach { (field, text) -> field.setText(text) }
        dialog.press(AlertDialog.BUTTON_POSITIVE)
    }

    /**
     * Checks the title first, so a wrong dialog fails here rather than in the caller, then returns
     * every row's text in list order.
     */
    private fun openAppList(activity: MainActivity): List<String> {
        activity.longPressStop()
        idle() // a lista é desenhada e marca os salvos
        assertEquals(app.getString(R.string.show_package_list_title), dialog.title)
        return (0 until dialog.listView.count).map { dialog.listView.getItemAtPosition(it).toString() }
    }

    @Test
    fun definePassword() {
        val activity = launch()
        activity.requireViewById<View>(R.id.btStartLockTask).performClick()
        assertEquals(app.getString(R.string.define_psw), dialog.title)
        // An empty password is refused with a Snackbar, so the test clicks the button again to get
        // a fresh dialog.
        confirm("")
        assertEquals(app.getString(R.string.psw_not_informed), snackbar(activity))
        activity.requireViewById<View>(R.id.btStartLockTask).performClick()
        confirm("1234")
        assertEquals(app.getString(R.string.operation_success), snackbar(activity))
        // The accepted password is stored verbatim under userSavedPsw.
        assertEquals("1234", prefs.getString("userSavedPsw", null))
    }

    @Test
    fun changePasswordNeedsTheOldOne() {
        val activity = launch()
        prefs.edit().putString("userSavedPsw", "1234").commit()
        // With lock task marked as locked, the long press opens the password dialog, and its
        // neutral button leads to the change form.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED)
        // Both a wrong old password and a correct old one with an empty new one are refused with
        // the same message, and 1234 stays stored.
        for ((old, new) in listOf("4321" to "5678", "1234" to "")) {
            activity.longPressStop()
            dialog.press(AlertDialog.BUTTON_NEUTRAL)
            assertEquals(app.getString(R.string.define_psw), dialog.title)
            // The change form has two fields, old then new, and confirm fills them in that order.
            confirm(old, new)
            assertEquals(app.getString(R.string.invalid_password), snackbar(activity))
            assertEquals("1234", prefs.getString("userSavedPsw", null))
        }
        activity.longPressStop()
        dialog.press(AlertDialog.BUTTON_NEUTRAL)
        confirm("1234", "5678")
        assertEquals(app.getString(R.string.operation_success), snackbar(activity))
        assertEquals("5678", prefs.getString("userSavedPsw", null))
    }

    @Test
    fun chooseApps() {
        // Two launchable packages give the checklist two rows, which are expected in package-name
        // order.
        installApp("com.example.a")
        installApp("com.example.b")
        val activity = launch()
        assertEquals(listOf("com.example.a", "com.example.b"), openAppList(activity))
        shadowOf(dialog).clickOnItem(0)
        shadowOf(dialog).clickOnItem(1)
        dialog.press(AlertDialog.BUTTON_POSITIVE)
        // The selection is stored in List.toString form, with brackets and comma-space separators.
        assertEquals("[com.example.a, com.example.b]", prefs.getString("savedArrayPackagesListToInit", null))
        assertEquals("${app.getString(R.string.selected_apps)}: com.example.a, com.example.b", snackbar(activity))

        // os salvos vêm marcados: desmarcar um deixa o outro
        openAppList(activity)
        // Row 0 comes back checked from the save, so clicking it unchecks com.example.a.
        shadowOf(dialog).clickOnItem(0)
        dialog.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("[com.example.b]", prefs.getString("savedArrayPackagesListToInit", null))
        openAppList(activity)
        // Unchecking the last checked app is reported as no selection.
        shadowOf(dialog).clickOnItem(1)
        dialog.press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.no_selected_apps), snackbar(activity))
    }

    /**
     * Reaches the settings list through the app list's neutral button, where item 0 is the delay
     * and item 1 the orientation; idle(0) runs the posted work that shows the chosen dialog.
     */
    private fun openConfig(activity: MainActivity, item: Int) {
        openAppList(activity)
        dialog.press(AlertDialog.BUTTON_NEUTRAL)
        assertEquals(app.getString(R.string.configuration), dialog.title)
        shadowOf(dialog).clickOnItem(item)
        idle(0)
    }

    @Test
    fun interval() {
        val activity = launch()
        openConfig(activity, 0)
        assertEquals(app.getString(R.string.show_delay_config_dialog_title), dialog.title)
        // The field shows 0 when no delay has been saved.
        assertEquals("0", (shadowOf(dialog).view as EditText).text.toString())
        confirm("3")
        assertEquals(app.getString(R.string.operation_success), snackbar(activity))
        assertEquals(3L, prefs.getLong("userSavedDelay", 0))
        // An empty value and zero are both refused as missing, and the saved 3 stays.
        for (time in listOf("", "0")) {
            openConfig(activity, 0)
            confirm(time)
            assertEquals(app.getString(R.string.time_not_informed), snackbar(activity))
            assertEquals(3L, prefs.getLong("userSavedDelay", 0))
        }
    }

    @Test
    fun screenOrientation() {
        val activity = launch()
        openConfig(activity, 1)
        assertEquals(app.getString(R.string.orientation_choice_title), dialog.title)
        // Pressing OK without a new choice does not finish the activity.
        dialog.press(AlertDialog.BUTTON_POSITIVE)
        assertFalse(activity.isFinishing)

        openConfig(activity, 1)
        shadowOf(dialog).clickOnItem(1)
        dialog.press(AlertDialog.BUTTON_POSITIVE)
        // Choosing row 1 saves 1 and finishes the activity so that it restarts with the new
        // orientation.
        assertEquals(1, prefs.getInt("userSavedOrientation", 0))
        assertTrue(activity.isFinishing)
        // Builds a new activity from the intent the old one started, as a restart would, and
        // expects saved value 1 to apply sensor portrait.
        val restarted = Robolectric.buildActivity(MainActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, restarted.requestedOrientation)
    }
}
