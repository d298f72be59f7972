// Stand-in for Firebase Cloud Messaging's RemoteMessage: the sender, the data entries and the
// optional notification part of a push.
package com.google.firebase.messaging

class RemoteMessage(
        val from: String?,
        val data: Map<String, String>,
        val notification: Notification? = null) {

    class Notification(val body: String?)
}
