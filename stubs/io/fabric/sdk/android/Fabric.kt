// Stand-in for Fabric (io.fabric.sdk.android): with() keeps the kits it is given; nothing is
// started and nothing is sent.
package io.fabric.sdk.android

import android.content.Context

class Fabric private constructor(val kits: List<Kit>) {

    companion object {
        @JvmStatic
        fun with(context: Context, vararg kits: Kit): Fabric = Fabric(kits.toList())
    }
}

/** A service that Fabric.with() takes, such as Crashlytics. */
abstract class Kit
