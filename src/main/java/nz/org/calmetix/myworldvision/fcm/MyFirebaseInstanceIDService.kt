/*
 * Takes each Firebase instance-ID token refresh, logs the new token and passes it through
 * sendRegistrationToServer to AppApplication.registerDeviceToken.
 */
package nz.org.calmetix.myworldvision.fcm

import android.util.Log

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

import nz.org.calmetix.myworldvision.AppApplication

class MyFirebaseInstanceIDService : FirebaseInstanceIdService() {

    private val TAG = "MyFirebaseIIDService"

    override fun onTokenRefresh() {
        val refreshedToken = FirebaseInstanceId.getInstance().token
        Log.d(TAG, "Refreshed token: " + refreshedToken!!)

        sendRegistrationToServer(refreshedToken)
    }

    /**
     * Delegates entirely to AppApplication; nothing here retries or stores the token.
     */
    private fun sendRegistrationToServer(token: String) {
        AppApplication.registerDeviceToken(token)
    }
}
