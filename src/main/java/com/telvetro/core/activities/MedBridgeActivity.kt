package com.telvetro.core.activities

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.telvetro.core.etc.FormatUtils

abstract class MedBridgeActivity: AppCompatActivity() {

    /**
     * Built from the runtime subclass name, so each concrete activity gets its own value.
     */
    val screenName : String = FormatUtils.buildLogTag(this::class.java.simpleName)

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs only after super.attachBaseContext, so the activity's base context is already
        // attached when this call receives it.
        androidx.multidex.MultiDex.install(this)
    }

    /**
     * Sets status bar color. For devices running Marshmallow and above only.
     *
     * @param color desired color
     */
    protected fun setStatusBarColor(color: Int){
        // Below API 23 this method does nothing and the theme's status bar color stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            // finally change the color
            window.statusBarColor = color
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

}
