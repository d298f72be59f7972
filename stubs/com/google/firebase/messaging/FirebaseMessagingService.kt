// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service base.
// onMessageReceived() is the hook for an incoming push; no push service delivers any here.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage?) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
