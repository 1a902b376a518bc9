// Stand-in for play-services-gcm's GcmListenerService, which no registry serves. A push service is
// not rebuilt: this is a plain Service whose onMessageReceived the push channel would call with the
// sender and the message's data.
package com.google.android.gms.gcm

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

abstract class GcmListenerService : Service() {

    open fun onMessageReceived(from: String?, data: Bundle?) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
