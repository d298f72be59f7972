// Stand-in for Nearby Connections' callback classes: ConnectionLifecycleCallback,
// EndpointDiscoveryCallback and PayloadCallback, which the app subclasses.
package com.google.android.gms.nearby.connection

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String?, connectionInfo: ConnectionInfo?)

    abstract fun onConnectionResult(endpointId: String, resolution: ConnectionResolution?)

    abstract fun onDisconnected(endpointId: String)
}

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)

    abstract fun onEndpointLost(endpointId: String)
}

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)

    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}
