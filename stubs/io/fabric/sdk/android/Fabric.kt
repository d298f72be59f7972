// Stand-in for Fabric (io.fabric.sdk.android): with() takes the kits it is given; nothing is
// started and nothing is sent.
package io.fabric.sdk.android

import android.content.Context

class Fabric private constructor() {

    companion object {
        @JvmStatic
        fun with(context: Context, vararg kits: Kit): Fabric = Fabric()
    }
}

/** A service that Fabric.with() takes, such as Crashlytics. */
abstract class Kit
