// Stand-in for Firebase's FirebaseInstanceIdService: a plain Service base. onTokenRefresh() is the
// hook for a changed push token; this stand-in never changes a token on its own.
package com.google.firebase.iid

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseInstanceIdService : Service() {

    open fun onTokenRefresh() {}

    override fun onBind(intent: Intent?): IBinder? = null
}
