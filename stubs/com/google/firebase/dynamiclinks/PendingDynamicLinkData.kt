// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData: the deep link and when it was
// handed to the app (milliseconds since the epoch).
package com.google.firebase.dynamiclinks

import android.net.Uri

class PendingDynamicLinkData(val link: Uri?, val clickTimestamp: Long)
