/*
 * Turns incoming Firebase push messages into local broadcasts. Each message with a non-empty data
 * map has its entries copied into an Intent with action Const.Actions.ACTION_NOTIFICATION and sent
 * through LocalBroadcastManager, so only receivers in this app process hear it. Notification
 * bodies are only logged.
 */
package nz.org.calmetix.myworldvision.fcm

import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import nz.org.calmetix.myworldvision.Const

class MyFirebaseMessagingService : FirebaseMessagingService() {

    private val TAG = "MyFirebaseMsgService"

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        Log.d(TAG, "From: " + remoteMessage!!.from)

        // A message carrying only a notification part sends no broadcast.
        if (remoteMessage.data.size > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)
            handlePayload(remoteMessage.data)
        }

        if (remoteMessage.notification != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.notification?.body)
        }
    }

    // Forwards every data entry of the push as an extra of a local broadcast
    private fun handlePayload(payload: Map<String, String>) {
        val intent = Intent(Const.Actions.ACTION_NOTIFICATION)
        // Values go in as String extras under their original keys, so a receiver reads them with
        // getStringExtra.
        for (key in payload.keys) {
            intent.putExtra(key, payload[key])
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
}
