// Stand-in for play-services-gcm's InstanceID, which no registry serves. A push service is not
// rebuilt: the token is an id minted once for this installation and kept in the app's storage.
package com.google.android.gms.iid

import android.content.Context
import java.util.UUID

class InstanceID private constructor(private val context: Context) {

    fun getToken(authorizedEntity: String, scope: String): String {
        val prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE)
        return prefs.getString("$authorizedEntity|$scope", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("$authorizedEntity|$scope", it).apply() }
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = InstanceID(context.applicationContext)
    }
}
