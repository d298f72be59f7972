// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics): a Fabric kit whose builder takes
// its core settings. It reports no crashes.
package com.crashlytics.android

import com.crashlytics.android.core.CrashlyticsCore
import io.fabric.sdk.android.Kit

class Crashlytics private constructor() : Kit() {

    class Builder {
        fun core(core: CrashlyticsCore): Builder = this

        fun build(): Crashlytics = Crashlytics()
    }
}
