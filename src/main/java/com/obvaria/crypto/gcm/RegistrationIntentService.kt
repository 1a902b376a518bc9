package com.obvaria.crypto.gcm

import android.app.IntentService
import android.content.Intent
import com.google.android.gms.iid.InstanceID
import java.io.IOException
import com.obvaria.sbt_integration.utils.putStringPref

/**
 * Gets this device's push token and keeps it as prefs "token_device", which login registers and
 * logout drops on the server.
 */
class RegistrationIntentService : IntentService("RegistrationIntentService") {

    override fun onHandleIntent(intent: Intent?) {
        try {
            val token = InstanceID.getInstance(this).getToken(packageName, "GCM")
            putStringPref("token_device", token, this)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
