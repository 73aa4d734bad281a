/*
 * Declares the app's device admin receiver and builds its ComponentName from the application
 * context, which identifies the device owner in policy calls and tests.
 */
package com.zalroren.kiosk

import android.app.admin.DeviceAdminReceiver
import android.content.ComponentName
import android.content.Context

// Componente de administração do dispositivo: o device owner que o DevicePolicyManager reconhece
class MyDeviceAdminReceiver : DeviceAdminReceiver() {
    companion object {
        fun getComponentName(context: Context): ComponentName {
            return ComponentName(context.applicationContext, MyDeviceAdminReceiver::class.java)
        }
    }
}
