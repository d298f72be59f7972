// Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId): an id and a push
// token for this install, made on first use and kept in the app's shared preferences. No server is
// involved.
package com.google.firebase.iid

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class FirebaseInstanceId private constructor(private val prefs: SharedPreferences) {

    /** The id of this install, kept until deleteInstanceId(). */
    val id: String
        get() = value(KEY_ID)

    /** The push token of this install, kept until deleteInstanceId(). */
    val token: String?
        get() = value(KEY_TOKEN)

    /** Forgets the id and the token: the next read makes new ones. */
    fun deleteInstanceId() {
        prefs.edit().remove(KEY_ID).remove(KEY_TOKEN).apply()
    }

    private fun value(key: String): String {
        prefs.getString(key, null)?.let { return it }
        val value = UUID.randomUUID().toString()
        prefs.edit().putString(key, value).apply()
        return value
    }

    companion object {
        private const val PREFS_NAME = "com.google.firebase.iid"
        private const val KEY_ID = "id"
        private const val KEY_TOKEN = "token"

        @JvmStatic
        fun getInstance(): FirebaseInstanceId {
            // Like the real library, no context is passed in: the running application is used.
            val application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null) as Context
            return FirebaseInstanceId(application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
        }
    }
}
