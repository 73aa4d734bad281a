// Stands for the class that Android's view binding generates from res/layout/activity_main.xml (no Android Gradle plugin here).
package com.zalroren.kiosk.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalroren.kiosk.R

/**
 * Holds the views of the inflated layout; content is the same LinearLayout object as root, not a
 * separate child.
 */
class ActivityMainBinding private constructor(
    val root: LinearLayout,
    val btStartLockTask: Button,
    val content: LinearLayout,
    val iconStopLockTask: ImageView,
    val version: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // Inflates with no parent, so nothing is attached; the cast throws if the layout's
            // root view is not a LinearLayout.
            val root = inflater.inflate(R.layout.activity_main, null, false) as LinearLayout
            // Every !! lookup makes a missing view id throw here, at inflation, rather than at
            // first use.
            return ActivityMainBinding(
                root,
                root.findViewById(R.id.btStartLockTask)!!,
                root,
                root.findViewById(R.id.iconStopLockTask)!!,
                root.findViewById(R.id.version)!!
            )
        }
    }
}
