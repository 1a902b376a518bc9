/*
 * Lets the user turn three accessibility options on or off: changed contrast, spoken screen titles
 * and spoken messages. onCreate reads each flag from the private "SHARED_PREFERENCES" file to set
 * its switch. It speaks this screen's title if that option is already on, and then attaches the
 * listeners. Each listener passes the same key it was read from to putBoolPref.
 */
package com.obvaria.sbt_integration.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.utils.putBoolPref
import com.obvaria.sbt_integration.utils.showSuccessToast
import com.obvaria.sbt_integration.utils.textToVoice

class AccessibilityActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_accessibility)

        // Every flag defaults to false when its key is absent, so on a first visit all three
        // switches start off.
        val sharedPref = getSharedPreferences(
            "SHARED_PREFERENCES", Context.MODE_PRIVATE
        )

        findViewById<Switch>(R.id.swContrast).isChecked =
            sharedPref.getBoolean("ACCESSIBILITY_CHANGE_CONTRAST",false)
        findViewById<Switch>(R.id.swVoiceScreen).isChecked =
            sharedPref.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE",false)
        findViewById<Switch>(R.id.swVoiceMessage).isChecked =
            sharedPref.getBoolean("ACCESSIBILITY_TOAST_VOICE",false)


        // The title is spoken only if the voice flag was already on when the screen opened;
        // turning it on here has no effect until a later visit.
        if (sharedPref.getBoolean("ACCESSIBILITY_SCREEN_TITTLE_VOICE",false))
            textToVoice(this, getString(R.string.accessibility))

        // The listeners are attached only after the switches are restored. Setting isChecked
        // earlier fires no callback, so opening the screen neither writes the prefs again nor
        // shows the toast.
        clicks()
    }

    private fun clicks() {
        findViewById<ImageView>(R.id.imgClose).setOnClickListener { this.finish() }

        findViewById<Switch>(R.id.swContrast).setOnCheckedChangeListener { button, isCheked ->
            putBoolPref("ACCESSIBILITY_CHANGE_CONTRAST", isCheked, this)
            // The contrast change is not applied at once; this toast shows on every toggle,
            // whether the switch goes on or off.
            showSuccessToast(this, "Please, close the app and open it again")
        }

        findViewById<Switch>(R.id.swVoiceScreen).setOnCheckedChangeListener { button, isCheked ->
            putBoolPref("ACCESSIBILITY_SCREEN_TITTLE_VOICE", isCheked, this)
        }

        findViewById<Switch>(R.id.swVoiceMessage).setOnCheckedChangeListener { button, isCheked ->
            putBoolPref("ACCESSIBILITY_TOAST_VOICE", isCheked, this)
        }

        findViewById<TextView>(R.id.lblStatement).setOnClickListener {
            // The implicit ACTION_VIEW intent opens the statement in whichever app handles web
            // links.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://ridehub.example/accessibility-statement.html")))
        }
    }
}
