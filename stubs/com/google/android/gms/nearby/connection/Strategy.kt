// Stand-in for Nearby Connections' Strategy and the advertising and discovery options that carry it.
package com.google.android.gms.nearby.connection

class Strategy private constructor(private val name: String) {

    override fun toString(): String = name

    companion object {
        @JvmField
        val P2P_CLUSTER = Strategy("P2P_CLUSTER")
    }
}

class AdvertisingOptions(val strategy: Strategy)

class DiscoveryOptions(val strategy: Strategy)
