// Stand-in for Nearby Connections' Payload (bytes only) and PayloadTransferUpdate.
package com.google.android.gms.nearby.connection

class Payload private constructor(private val bytes: ByteArray?) {

    fun asBytes(): ByteArray? = bytes

    companion object {
        @JvmStatic
        fun fromBytes(bytes: ByteArray): Payload = Payload(bytes)
    }
}

class PayloadTransferUpdate
