// Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks.FirebaseDynamicLinks): the
// link an activity was opened with is its intent's data URI; no link service is asked.
package com.google.firebase.dynamiclinks

import android.content.Intent
import com.google.android.gms.tasks.Task

class FirebaseDynamicLinks private constructor() {

    /** Succeeds with the intent's link, or with null when the intent carries none. */
    fun getDynamicLink(intent: Intent?): Task<PendingDynamicLinkData?> {
        val link = intent?.data
        return Task(if (link != null) PendingDynamicLinkData(link, System.currentTimeMillis()) else null)
    }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseDynamicLinks = FirebaseDynamicLinks()
    }
}
