/*
 * Runs a device-owner kiosk. It locks the device into lock task mode with a chosen set of apps,
 * launches those apps one after another, and lets a password holder leave that mode. Settings live
 * in one private SharedPreferences file: the exit password, the launch interval in seconds, the
 * chosen packages as a bracketed comma list, the orientation index, and a flag saying whether
 * kiosk mode starts on the next launch. startKioskMode needs a saved password and a non-empty
 * package list; it then applies device policies, sets the lock task allowlist and, after a
 * ten-second countdown, starts the apps. A long press on the stop icon either asks for the
 * password that undoes every policy or opens the package picker, from which the interval and
 * orientation dialogs are reached.
 */
package com.zalroren.kiosk

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.app.admin.SystemUpdatePolicy
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zalroren.kiosk.databinding.ActivityMainBinding
import com.google.android.material.snackbar.Snackbar
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.util.Date

/**
 * packageListToInit is the one in-memory copy of the selection that lock task, launching and the
 * picker all read; getPackagesListToInit refreshes it from preferences before each of those uses.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var mDevicePolicyManager: DevicePolicyManager
    private lateinit var mAdminComponentName: ComponentName
    /**
     * showPswDialog accepts this as an exit password, besides the saved user password and the
     * daily code.
     */
    private val kioskMasterPsw = "MASTER_PASSWORD_PLACEHOLDER"
    /**
     * Name of the private preferences file that every method here opens; the keys below are
     * entries in it.
     */
    private val preferenceInit = "PREFERENCE_INIT"
    /**
     * Reads as true when absent, so a first launch tries to start kiosk mode. A correct exit
     * password sets it false, and the start button sets it true again.
     */
    private val startKioskModeInit = "startKioskModeInit"
    private val userSavedPsw = "userSavedPsw"
    /**
     * Stored as a Long count of seconds; startSelectedPackages multiplies it by 1000.
     */
    private val userSavedDelay = "userSavedDelay"
    /**
     * Holds the selection as ArrayList.toString output, such as [a.b, c.d], which
     * getPackagesListToInit parses back.
     */
    private val savedArrayPackagesListToInit = "savedArrayPackagesListToInit"
    /**
     * 0 means sensor landscape and 1 means sensor portrait, matching the item order in
     * showOrientationChoice.
     */
    private val userSavedOrientation = "userSavedOrientation"
    /**
     * Starts empty and is overwritten only when the stored list is non-empty, so a missing entry
     * leaves whatever was loaded before.
     */
    private var packageListToInit  = arrayOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        mAdminComponentName = MyDeviceAdminReceiver.getComponentName(this)
        mDevicePolicyManager = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // remove o admin ativo
        mDevicePolicyManager.removeActiveAdmin(mAdminComponentName)

        // recupera as variaveis de ambiente
        val sp: SharedPreferences = getSharedPreferences(preferenceInit, MODE_PRIVATE)
        // The start button's listener below captures this editor and reuses it on every click.
        val editor = sp.edit()

        // Read before anything is shown; showOrientationChoice recreates the activity so that a
        // new value takes effect here.
        requestedOrientation = when (sp.getInt(userSavedOrientation,0)) {
            0 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        // Verifica se é admin do dispositivo
        val isAdmin = isAdmin()
        // Device-owner status is checked once here, and every later startKioskMode call from this
        // instance reuses the same value.
        if(!isAdmin){
            Snackbar.make(binding.content, R.string.not_device_owner, Snackbar.LENGTH_SHORT).show()
        }

        // caso tenha realizado o primeiro acesso dispara processo para configurar a plataforma; Ou se nenhum app foi selecionado redireciona para a tela de configuração
        if (sp.getBoolean(startKioskModeInit, true)){
            startKioskMode(isAdmin)
        }

        // versão do app
        binding.version.text = "${getString(R.string.version)} 1.1"

        // Inicia o plugin
        binding.btStartLockTask.setOnClickListener {
            // The flag is written before starting, so a relaunch of the activity tries kiosk mode
            // again even if this attempt stops at a dialog.
            editor.putBoolean(startKioskModeInit, true)
            editor.apply()
            startKioskMode(isAdmin)
        }

        // Exibe dialogs de acordo com a situação atual do plugin
        binding.iconStopLockTask.setOnLongClickListener {
            // Only the fully locked state opens the password dialog; the pinned and unlocked
            // states open the package picker instead.
            if (getStatusTaskMode()) {
                showPswDialog()
            } else {
                showPackagesList()
            }
            // Returning true marks the long press as handled, so no click is delivered for it.
            return@setOnLongClickListener true
        }
    }

    // Verifica se é admin do sistema
    private fun isAdmin(): Boolean {
        // Most DevicePolicyManager calls below are allowed only for the device owner, so this
        // result gates them in setKioskPolicies.
        return mDevicePolicyManager.isDeviceOwnerApp(packageName)
    }

    // Seta as politricas administrativas
    private fun setKioskPolicies(enable: Boolean, isAdmin: Boolean) {
        // as politicas administrativas só são aplicadas se o app for o device owner
        if (isAdmin) {
            // Device-wide policies are applied before lock task starts, so the status bar,
            // keyguard and home handling are in place when the screen locks.
            setRestrictions(enable)
            enableStayOnWhilePluggedIn(enable)
            setUpdatePolicy(enable)
            setAsHomeApp(enable)
            setKeyGuardEnabled(enable)
        }
        // This also runs for non-owners. With no allowlist set, startLockTask then gives the
        // platform's screen pinning instead of full lock task.
        setLockTask(enable, isAdmin)
        setImmersiveMode(enable)
    }

    // Inicia o modo KIOSK
    private fun startKioskMode(isAdmin: Boolean){
        // Preconditions are checked in order: first a password must exist, then at least one
        // package. If either fails, the matching dialog opens and nothing is locked, so the user
        // has to start again afterwards.
        if(isAdmin){
            // Recupera a senha informada pelo usuário
            val sp: SharedPreferences = getSharedPreferences(preferenceInit, MODE_PRIVATE)
            val psw: String? = sp.getString(userSavedPsw, "")

            // Recupera a lista de aplicativos que deverão ser iniciados
            getPackagesListToInit()

            // verifica se a senha foi definida
            if (psw.isNullOrEmpty()){
                showChangePswDialog()
            }else if (packageListToInit.isNotEmpty()) {
                // Seta as restrições do admin
                setKioskPolicies(true, isAdmin)
                // Inicia o lockTask de todos os aplicativos selecionados.
                timerToInit()
            } else {
                showPackagesList()
            }
        }else{
            Snackbar.make(binding.content, R.string.not_device_owner, Snackbar.LENGTH_SHORT).show()
        }
    }

    // Timer para iniciar os apps selecionados.
    private fun timerToInit(){
        // time starts at 10 and drops by one on each tick, so the dialog counts 10, 9, 8 and so on
        // while the 11-second timer ticks every second.
        var time = 10
        val builder = AlertDialog.Builder(this)
        // This first dialog is replaced below. onFinish reads the variable only when it fires, so
        // it cancels the dialog that is actually shown.
        var dialog: AlertDialog = builder.create()
        builder.setTitle(R.string.timer)

        val content = TextView(this)
        content.gravity = Gravity.CENTER
        content.setPadding(0, 30, 0, 0)
        content.textSize = 50f
        builder.setView(content)

        val countDownTimer = object : CountDownTimer(11000, 1000){
                override fun onTick(millisUntilFinished: Long) {
                    content.text = time.toString()
                    time--
                }

                // The apps launch only when the countdown ends; cancelling the timer from the
                // button prevents onFinish, so nothing is launched.
                override fun onFinish() {
                    dialog.cancel()
                    startSelectedPackages()
                }
            }
        countDownTimer.start()

        // Cancel stops only the timer; lock task and the policies already applied by
        // setKioskPolicies stay in force.
        builder.setNegativeButton(R.string.cancel_button) { _, _ ->
            countDownTimer.cancel()
        }
        dialog = builder.create()
        dialog.show()
    }

    // Inicia os aplicativos selecionados
    private fun startSelectedPackages(){
        val sp: SharedPreferences = getSharedPreferences(preferenceInit, MODE_PRIVATE)
        // An unset interval counts as 1 second; a saved 3 gives a delay of 3000 ms.
        val delay: Long = sp.getLong(userSavedDelay, 1) * 1000
        // appIndex counts only packages that have a launch intent, so skipped packages leave no
        // gap in the schedule.
        var appIndex = 0

        for (packages in packageListToInit) {
            // The result is null for a package with no launcher entry, and such packages are
            // skipped.
            val packageToLaunch = packageManager.getLaunchIntentForPackage(packages)
            packageToLaunch?.let {
                // All launches are posted at once with growing delays. For three apps and a 3000
                // ms delay, they fire at 1 ms, 3000 ms and 6000 ms, each new activity opening on
                // top of the previous one.
                if (appIndex > 0) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        startActivity(it)
                    }, delay * appIndex)
                }else{
                    Handler(Looper.getMainLooper()).postDelayed({
                        startActivity(it)
                    }, 1)
                }
                appIndex++
            }
        }
    }

    // Retorna a data atual
    private fun getCurrentDate(): String{
        // Both branches give the date as eight digits in yyyyMMdd order with no separators; the
        // first branch strips the dashes from the ISO form.
        val date = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocalDateTime.now().toLocalDate().toString().replace("-", "")
        } else {
            // This formatter uses the device's default locale and time zone, and LocalDateTime.now
            // uses the default zone too.
            val sdf = SimpleDateFormat("yyyyMMdd")
            val currentDate = Date()
            sdf.format(currentDate)
        }
        return date
    }

    /**
     * Remove acesso ao menu de seguraça, fatory reset, possibilidade de adicionar usuarios sem ser admin, discos externos, mecher no volume, e statusbar
     */
    private fun setRestrictions(disallow: Boolean) {
        // Each call adds the restriction when disallow is true and clears it otherwise, so the
        // same method both applies and lifts the whole set.
        setUserRestriction(UserManager.DISALLOW_SAFE_BOOT, disallow)
        setUserRestriction(UserManager.DISALLOW_FACTORY_RESET, disallow)
        setUserRestriction(UserManager.DISALLOW_ADD_USER, disallow)
        setUserRestriction(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA, disallow)
        setUserRestriction(UserManager.DISALLOW_ADJUST_VOLUME, disallow)
        mDevicePolicyManager.setStatusBarDisabled(mAdminComponentName, disallow)
    }

    private fun setUserRestriction(restriction: String, disallow: Boolean)
    {
        if (disallow)
        {
            mDevicePolicyManager.addUserRestriction(mAdminComponentName, restriction)
        } else
        {
            mDevicePolicyManager.clearUserRestriction(mAdminComponentName, restriction)
        }
    }

    /**
     * Configura o dispositivo para nunca ficar em standby enquanto estiver conectado à energia.
     */
    private fun enableStayOnWhilePluggedIn(enabled: Boolean)
    {
        if (enabled)
        {
            // The value is the OR of the three plug types, 1 | 2 | 4 = 7, so the screen stays on
            // with any charger; "0" turns this off for all of them.
            mDevicePolicyManager.setGlobalSetting(
                mAdminComponentName,
                Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                (BatteryManager.BATTERY_PLUGGED_AC or BatteryManager.BATTERY_PLUGGED_USB or BatteryManager.BATTERY_PLUGGED_WIRELESS).toString())
        } else
        {
            mDevicePolicyManager.setGlobalSetting(
                mAdminComponentName,
                Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                "0")
        }
    }

    // Trava o acesso os aplicativos do dispositivo
    private fun setLockTask(start: Boolean, isAdmin: Boolean)
    {
        if (isAdmin)
        {
            // Lock task features exist only from Android P. HOME keeps the home button working
            // inside lock task, and GLOBAL_ACTIONS allows the power menu.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                mDevicePolicyManager.setLockTaskFeatures(
                    mAdminComponentName,
                    DevicePolicyManager.LOCK_TASK_FEATURE_HOME or DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS
                )
            }
            // The allowlist holds this app plus the chosen ones, so both the kiosk screen and the
            // apps launched later can run under lock task; on stop, an empty array removes every
            // package.
            mDevicePolicyManager.setLockTaskPackages(mAdminComponentName,
                if (start) appendString(packageListToInit, packageName) else arrayOf())
        }
        if (start)
        {
            // startLockTask must come after setLockTaskPackages, because only an allowlisted
            // package enters full lock task without asking the user.
            startLockTask()
        } else
        {
            stopLockTask()
        }
    }

    /**
     * Configura a atualização do sistema.
     * Atualização agendada para ocorrer entre 01:00 e 02:00
     */
    private fun setUpdatePolicy(enable: Boolean) {
        if (enable) {
            // The arguments are minutes after midnight, so 60 and 120 give the window in the
            // comment above; passing null clears the policy.
            mDevicePolicyManager.setSystemUpdatePolicy(
                mAdminComponentName,
                SystemUpdatePolicy.createWindowedInstallPolicy(60, 120))
        } else {
            mDevicePolicyManager.setSystemUpdatePolicy(mAdminComponentName, null)
        }
    }


    /**
     * Define nosso aplicativo para o aplicativo padrão da tela inicial.
     */
    private fun setAsHomeApp(enable: Boolean) {
        if (enable) {
            // Matching ACTION_MAIN with HOME and DEFAULT makes this activity the persistent
            // handler of the home intent, so pressing home returns here.
            val intentFilter = IntentFilter(Intent.ACTION_MAIN)
            intentFilter.addCategory(Intent.CATEGORY_HOME)
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT)
            mDevicePolicyManager.addPersistentPreferredActivity(
                mAdminComponentName, intentFilter, ComponentName(packageName, MainActivity::class.java.name))
        } else {
            // This clears every persistent preferred activity this package has set, not only the
            // home one.
            mDevicePolicyManager.clearPackagePersistentPreferredActivities(mAdminComponentName, packageName)
        }
    }

    // Habilita ou desabilita o Keyguard
    private fun setKeyGuardEnabled(enable: Boolean)
    {
        // The platform call takes a disabled flag, so the argument is negated: passing true leaves
        // the keyguard active, and false turns it off.
        mDevicePolicyManager.setKeyguardDisabled(mAdminComponentName, !enable)
    }

    // Não mostra os icones de menu e barra de menu.
    private fun setImmersiveMode(enable: Boolean) {
        // With enable, both bars are hidden, and IMMERSIVE_STICKY shows them only briefly after a
        // swipe. Without it, the layout flags stay set, so content keeps its full-screen layout
        // while the bars return.
        window.decorView.systemUiVisibility = if (enable) {
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else {
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    // Exibe a tela de input e valida a senha de acesso
    private fun showPswDialog(){
        // The daily code is the prefix cfy followed by today's date from getCurrentDate. It is
        // computed when the dialog opens, so a dialog left open past midnight still expects the
        // earlier day.
        val dateOfToday = "cfy"+getCurrentDate()
        val mBuilder = AlertDialog.Builder(this)
        val content = EditText(this)
        mBuilder.setTitle(R.string.inform_password)
        content.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        content.textSize = 20f
        content.gravity = Gravity.CENTER
        content.requestFocus()
        mBuilder.setView(content)
        // Redefining the password needs the old one; showChangePswDialog checks it.
        mBuilder.setNeutralButton(R.string.redefine_psw){ _, _ ->
            showChangePswDialog()
        }
        mBuilder.setPositiveButton(R.string.confirm_button){ _, _ ->
            val sp: SharedPreferences = getSharedPreferences(preferenceInit, MODE_PRIVATE)
            val psw = sp.getString(userSavedPsw, "")
            // Any of three values unlocks: the daily code, the master value or the saved password.
            // An empty entry never matches, even when no password is saved.
            if (content.text.toString().isNotEmpty()){
                if(
                    content.text.toString() == dateOfToday
                    || content.text.toString() == kioskMasterPsw
                    || content.text.toString() == psw
                ){
                    val editor = sp.edit()
                    // Clearing the flag first keeps a later launch from re-entering kiosk mode.
                    editor.putBoolean(startKioskModeInit, false)
                    editor.apply()
                    // Desabilita as politicas administrativas do sistema
                    setKioskPolicies(false, isAdmin())
                    val restartIntent = Intent(applicationContext, MainActivity::class.java)
                    restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    restartIntent.putExtra(lockActivityKey, false)
                    // finishAffinity closes this activity and those below it in the task; since
                    // lock task was stopped just before, this leaves the kiosk.
                    finishAffinity()
                } else {
                    Snackbar.make(binding.content, R.string.incorrect_password, Snackbar.LENGTH_LONG).show()
                }
            }else{
                Snackbar.make(binding.content, R.string.psw_not_informed, Snackbar.LENGTH_LONG).show()
            }
        }
        mBuilder.setNegativeButton(R.string.cancel_button){ dialog, _ ->
            dialog.cancel()
        }
        mBuilder.show()
    }

    // Exibe e define as senhas de acessos
    private fun showChangePswDialog(){
        val mBuilder = AlertDialog.Builder(this)
        mBuilder.setTitle(R.string.define_psw)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        val sp: SharedPreferences = getSharedPreferences(preferenceInit, MODE_PRIVATE)
        val psw: String? = sp.getString(userSavedPsw, "")

        val upPsw = EditText(this)
        upPsw.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        upPsw.textSize = 20f
        upPsw.gravity = Gravity.CENTER
        upPsw.hint = getString(R.string.old_psw)
        // The old-password field appears only once a password exists, so the first definition
        // needs just the new one.
        if (!psw.isNullOrEmpty()){
            upPsw.requestFocus()
            layout.addView(upPsw)
        }

        val downPsw = EditText(this)
        downPsw.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        downPsw.textSize = 20f
        downPsw.gravity = Gravity.CENTER
        downPsw.hint = getString(R.string.new_psw)
        downPsw.setPadding(20,20,20,20)
        if (psw.isNullOrEmpty()){
            downPsw.requestFocus()
        }
        layout.addView(downPsw)

        // psw was read when the dialog opened, and both branches compare against that snapshot.
        mBuilder.setPositiveButton(R.string.confirm_button){ _, _ ->
            if (psw.isNullOrEmpty()){
                if (downPsw.text.toString().isNotEmpty()){
                    val editor = sp.edit()
                    editor.putString(userSavedPsw, downPsw.text.toString())
                    editor.apply()
                    Snackbar.make(binding.content, R.string.operation_success, Snackbar.LENGTH_LONG).show()
                }else{
                    Snackbar.make(binding.content, R.string.psw_not_informed, Snackbar.LENGTH_LONG).show()
                }
            }else{
                // A change needs both fields filled and the old value equal to the stored one; the
                // new value then replaces it directly, with no confirmation field.
                if(downPsw.text.toString().isNotEmpty() && upPsw.text.toString().isNotEmpty() && upPsw.text.toString() == psw){
                    val editor = sp.edit()
                    editor.putString(userSavedPsw, downPsw.text.toString())
                    editor.apply()
                    Snackbar.make(binding.content, R.string.operation_success, Snackbar.LENGTH_LONG).show()
                }else{
                    Snackbar.make(binding.content, R.string.invalid_password, Snackbar.LENGTH_LONG).show()
                }
            }
        }
        mBuilder.setNegativeButton(R.string.cancel_button){ dialog, _ ->
            dialog.cancel()
        }

        mBuilder.setView(layout)
        mBuilder.show()
    }

    // Exibe a lista de pacotes instalados no dispositivo
    private fun showPackagesList() {
        val mBuilder = AlertDialog.Builder(this)
        // recupera a lista de aplicativos para exibição
        val installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)

        // variaveis auxiliares
        var installedPackages  = arrayOf<String>()
        var installedAppsName = arrayOf<String>()
        var isCheckedCheckBox = mutableListOf<Boolean>()
        var selected = ArrayList<Int>()

        // para formar arrays separados de pacotes e nomes dos aplicativos
        for (packages in installedApps) {
            // This app is excluded here because setLockTask adds it to the allowlist on its own;
            // packages without a launch intent could not be started by startSelectedPackages.
            if((packages.packageName != packageName) && (packageManager.getLaunchIntentForPackage(packages.packageName) != null)){
                // installedPackages and installedAppsName grow together, so one index names the
                // same app in both; appendString copies the whole array on every call.
                installedPackages = appendString(installedPackages, packages.packageName)
                installedAppsName = appendString(installedAppsName, packageManager.getApplicationLabel(packages).toString())
            }
        }

        // seleciona os apps que já foram definidos pelo usuário
        getPackagesListToInit()
        // verifica se o pacote está marcado para ser iniciado
        for ((id, packages) in installedPackages.withIndex()) {
            // Preselected items enter selected in list order, and newly checked ones are appended
            // after them; this order is saved and becomes the launch order.
            isCheckedCheckBox.add(packages in packageListToInit)
            if(packages in packageListToInit){
                selected.add(id)
            }
        }

        mBuilder.setTitle(R.string.show_package_list_title)
        mBuilder.setMultiChoiceItems(
            installedAppsName, isCheckedCheckBox.toBooleanArray()
        ) { _, which, isChecked ->
            if(isChecked){
                // Unchecking removes the matching index value, not the entry at that position,
                // because remove receives the Int as an element.
                selected.add(which)
            } else if(selected.contains(which)){
                selected.remove(which)
            }
        }

        // Only a non-empty selection is saved; an empty one leaves the earlier list in place.
        mBuilder.setPositiveButton(R.string.confirm_button){ _, _ ->
            if (selected.isNotEmpty()){
                // variaveis auxiliares
                val packages = ArrayList<String>()

                selected.forEach { pkg ->
                    packages.add(installedPackages[pkg])
                }
                
                // salva a lista de pacotes selecionados
                val sp : SharedPreferences = getSharedPreferences(preferenceInit, MODE_PRIVATE)
                // ArrayList.toString yields [a, b], the form that getPackagesListToInit strips of
                // brackets and spaces.
                val arrayString = packages.toString()
                val editor = sp.edit()
                editor.putString(savedArrayPackagesListToInit, arrayString)
                editor.apply()

                // The message lists package names, not the labels shown in the picker.
                val message = "${getString(R.string.selected_apps)}: ${packages.toString().replace("[","").replace("]","")}"
                Snackbar.make(binding.content, message, Snackbar.LENGTH_LONG).show()
            }else{
                Snackbar.make(binding.content, R.string.no_selected_apps, Snackbar.LENGTH_LONG).show()
            }
        }
        mBuilder.setNegativeButton(R.string.cancel_button){ dialog, _ ->
            dialog.cancel()
        }
        mBuilder.setNeutralButton(R.string.configuration){ _, _ ->
            showConfig()
        }
        mBuilder.show()
    }

    // Exibe e define o "delay" na inicialização dos aplicativos
    private fun showDelayConfigDialog(){
        val mBuilder = AlertDialog.Builder(this)
        val sp: SharedPreferences = getSharedPreferences(preferenceInit, MODE_PRIVATE)
        // This shows 0 when nothing is saved, while startSelectedPackages treats a missing value
        // as 1 second.
        val delay: String = sp.getLong(userSavedDelay, 0).toString()
        mBuilder.setTitle(R.string.show_delay_config_dialog_title)
        val content = EditText(this)
        content.setText(delay)
        content.inputType = InputType.TYPE_CLASS_NUMBER
        content.textSize = 20f
        content.gravity = Gravity.CENTER
        content.requestFocus()
        mBuilder.setView(content)
        mBuilder.setPositiveButton(R.string.confirm_button){ _, _ ->
            if (content.text.toString().isNotEmpty() && (content.text.toString().toLongOrNull() ?: 0) != 0L){
                val editor = sp.edit()
                editor.putLong(userSavedDelay, content.text.toString().toLong())
                editor.apply()

                Snackbar.make(binding.content, R.string.operation_success, Snackbar.LENGTH_LONG).show()
            }else{
                Snackbar.make(binding.content, R.string.time_not_informed, Snackbar.LENGTH_LONG).show()
            }
        }
        mBuilder.setNegativeButton(R.string.cancel_button){ dialog, _ ->
            dialog.cancel()
        }
        mBuilder.show()
    }

    // verifica se a KIOSK mode está ativo
    private fun getStatusTaskMode(): Boolean {
        val mActivityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // Only LOCKED counts; screen pinning reports PINNED and returns false.
        return mActivityManager.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_LOCKED
    }

    // Recupera do SharedPreferences a lista de pacotes que serão iniciados
    private fun getPackagesListToInit(){
        val sp = getSharedPreferences(preferenceInit, MODE_PRIVATE)
        val packageList: String? = sp.getString(savedArrayPackagesListToInit, "")
        if(!packageList.isNullOrEmpty()) {
            // Spaces are removed because toString puts one after each comma: [a.b, c.d] becomes
            // a.b,c.d, which splits into two entries.
            val replace = packageList.replace("[", "").replace("]", "").replace(" ", "")
            packageListToInit = replace.split(",").toTypedArray()
        }
    }

    // Adiciona uma string ao final do array
    private fun appendString(arr: Array<String>, element: String): Array<String> {
        // Builds a new array one element longer than arr and leaves the input unchanged.
        val list = arr.toMutableList()
        list.add(element)
        return list.toTypedArray()
    }

    // Seta por padrão a orientação da tela
    private fun showOrientationChoice(){
        val singleItems = arrayOf<CharSequence>(getString(R.string.landscape), getString(R.string.portrait))
        val sp: SharedPreferences = getSharedPreferences(preferenceInit, MODE_PRIVATE)
        // oldValue indexes the items above, so 0 preselects landscape.
        val oldValue: Int = sp.getInt(userSavedOrientation, 0)
        var newValue = oldValue
        val editor = sp.edit()
        val mBuilder = AlertDialog.Builder(this)
        mBuilder.setTitle(R.string.orientation_choice_title)
        mBuilder.setPositiveButton(R.string.confirm_button){ _, _ ->
            editor.putInt(userSavedOrientation, newValue)
            editor.apply()
            // A changed value restarts the activity with its own intent so onCreate applies the
            // new orientation; an unchanged value is only saved.
            if (newValue != oldValue){
                finish()
                startActivity(intent)
            }
        }
        mBuilder.setNegativeButton(R.string.cancel_button){ dialog, _ ->
            dialog.cancel()
        }
        mBuilder.setSingleChoiceItems(singleItems, oldValue) { _, which ->
            when (which) {
                // Only indices 0 and 1 exist, so newValue always follows the tapped item.
                0 -> {
                    newValue = 0
                }

                1 -> {
                    newValue = 1
                }
            }
        }
        mBuilder.show()
    }

    private fun showConfig(){
        val mBuilder = AlertDialog.Builder(this)
        mBuilder.setTitle(R.string.configuration)
        // Order matters here: index 0 opens the interval dialog and index 1 the orientation
        // dialog.
        val options: Array<CharSequence> = arrayOf(getString(R.string.interval), getString(R.string.screen_orientation))
        mBuilder.setNegativeButton(R.string.cancel_button){ dialog, _ ->
            dialog.cancel()
        }
        mBuilder.setItems(options) { _, which ->
            when(which){
                0 -> showDelayConfigDialog()
                1 -> showOrientationChoice()
            }
        }
        mBuilder.show()
    }

    companion object {
        /**
         * Key of the boolean extra put on the restart intent in showPswDialog.
         */
        const val lockActivityKey = "com.zalroren.kiosk.MainActivity"
    }
}
