// Stand-in for Nearby Connections' ConnectionsClient: there is no radio, so every call succeeds
// and no peer is ever found by the client itself. The callbacks the app hands over and the payloads
// it sends are kept, so whatever plays a peer can call and read them.
package com.google.android.gms.nearby.connection

import com.google.android.gms.tasks.Task

class ConnectionsClient internal constructor() {

    /** The callback of the running advertising, or null when not advertising. */
    var advertisingCallback: ConnectionLifecycleCallback? = null
        private set

    /** The callback of the running discovery, or null when not discovering. */
    var discoveryCallback: EndpointDiscoveryCallback? = null
        private set

    /** The callbacks of requested connections, by endpoint id. */
    val connectionCallbacks = HashMap<String, ConnectionLifecycleCallback>()

    /** The payload callbacks of accepted connections, by endpoint id. */
    val payloadCallbacks = HashMap<String, PayloadCallback>()

    fun startAdvertising(name: String, serviceId: String, callback: ConnectionLifecycleCallback,
                         options: AdvertisingOptions): Task<Void?> {
        advertisingCallback = callback
        return Task(null)
    }

    fun stopAdvertising() {
        advertisingCallback = null
    }

    fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback,
                       options: DiscoveryOptions): Task<Void?> {
        discoveryCallback = callback
        return Task(null)
    }

    fun stopDiscovery() {
        discoveryCallback = null
    }

    fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void?> {
        connectionCallbacks[endpointId] = callback
        return Task(null)
    }

    fun acceptConnection(endpointId: String, callback: PayloadCallback): Task<Void?> {
        payloadCallbacks[endpointId] = callback
        return Task(null)
    }

    fun rejectConnection(endpointId: String): Task<Void?> {
        connectionCallbacks.remove(endpointId)
        return Task(null)
    }

    /** Payloads sent, each with the endpoint it went to, as a peer would receive them. */
    val sentPayloads = ArrayList<Pair<String, Payload>>()

    fun sendPayload(endpointId: String, payload: Payload): Task<Void?> {
        sentPayloads += endpointId to payload
        return Task(null)
    }

    fun disconnectFromEndpoint(endpointId: String) {
        connectionCallbacks.remove(endpointId)
        payloadCallbacks.remove(endpointId)
    }
}
