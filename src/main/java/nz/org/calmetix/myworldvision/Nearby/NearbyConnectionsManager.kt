package nz.org.calmetix.myworldvision.Nearby

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import java.util.HashMap

/**
 * Assists in managing Google "Nearby" connections.
 * Discovering, connecting, receiving and sending stuff to devices in the area with your app installed and
 * them doing the same.
 */
object NearbyConnectionsManager {
    /**
     * This service id lets us find other nearby devices that are interested in the same thing.
     */
    private var mServiceId: String? = null
    /**
     * The name that this device appears as to others.
     */
    private var mName: String? = null

    /** These permissions are required before connecting to Nearby Connections.  */
    val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION)

    /** We'll use a cluster connection amongst all discovered / advertising devices.  */
    private val STRATEGY = Strategy.P2P_CLUSTER

    /*
       Variables for managing state.
     */

    /**
     * Are we advertising?
     */
    private var mIsAdvertising = false
    /**
     * Are we looking for other devices?
     */
    private var mIsDiscovering = false
    /**
     * Are we establishing a connection to a discovered endpoint?
     */
    private var mIsConnecting = false

    /*
       Variables for managing connections.
     */

    /**
     * A map of discovered endpoints.
     */
    private val mDiscoveredEndpoints = HashMap<String, Endpoint>()
    /**
     * A map of endpoints we are connecting to.
     */
    private val mPendingConnections = HashMap<String, Endpoint>()
    /**
     * A map of connected endpoints.
     */
    private val mEstablishedConnections = HashMap<String, Endpoint>()

    /*
       Callbacks.
     */

    /**
     * This is called when a payload arrives.
     */
    private var mOnPayloadReceived: ((payload: Payload) -> Unit)? = null

    /**
     * Reset all our state variables.
     */
    private fun resetState() {
        // Clear the state variables & maps
        mDiscoveredEndpoints.clear()
        mPendingConnections.clear()
        mEstablishedConnections.clear()
        // Set all else false
        mIsConnecting = false
        mIsDiscovering = false
        mIsAdvertising = false
    }

    /**
     * Instance initializer.
     */
    fun initialize(context: Context, name: String) {
        mServiceId = context.packageName
        mName = name
    }

    /**
     * Start Google Nearby Connections advertising.
     */
    fun startAdvertising(context: Context, onAdvertisingStarted: () -> Unit, onAdvertisingFailed: () -> Unit, onPayloadReceived: (payload: Payload) -> Unit) {
        mOnPayloadReceived = onPayloadReceived
        mIsAdvertising = true
        val connectionLifecycleCallback = object : ConnectionLifecycleCallback() {
            override fun onConnectionInitiated(endpointId: String?, connectionInfo: ConnectionInfo?) {
                if (endpointId != null && connectionInfo != null) {
                    val endPoint = Endpoint(endpointId, connectionInfo.endpointName)
                    mPendingConnections[endpointId] = endPoint
                    // Automatically accept the connection on both sides
                    acceptConnection(context, endPoint)
                }
            }

            override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution?) {
                mIsConnecting = false
                if (resolution != null && resolution.status?.isSuccess == true) {
                    if (mPendingConnections.containsKey(endpointId)) {
                        val endPoint = mPendingConnections.remove(endpointId)
                        if (endPoint != null) {
                            mEstablishedConnections.put(endPoint.id, endPoint)
                        }
                    }
                }
            }

            override fun onDisconnected(endpointId: String) {
                if (!mEstablishedConnections.containsKey(endpointId)) {
                    return
                }
                if (mEstablishedConnections.containsKey(endpointId)) {
                    mEstablishedConnections.remove(endpointId)
                }
            }
        }
        Nearby.getConnectionsClient(context)
                .startAdvertising(mName!!, mServiceId!!, connectionLifecycleCallback, AdvertisingOptions(STRATEGY))
                .addOnSuccessListener {
                    onAdvertisingStarted.invoke()
                }
                .addOnFailureListener {
                    mIsAdvertising = false
                    onAdvertisingFailed.invoke()
                }
    }

    /**
     * Stop Google Nearby Connections advertising.
     */
    fun stopAdvertising(context: Context) {
        mIsAdvertising = false
        Nearby.getConnectionsClient(context).stopAdvertising()
    }

    /**
     * Reassign callbacks when accepting a connection as both devices auto accept a connection.
     */
    fun acceptConnection(context: Context, endpoint: Endpoint) {
        val payloadCallback = object : PayloadCallback() {
            override fun onPayloadReceived(endpointId: String, payload: Payload) {
                mOnPayloadReceived?.invoke(payload)
            }

            override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
        }
        Nearby.getConnectionsClient(context).acceptConnection(endpoint.id, payloadCallback)
    }

    /**
     * Reject a connection.
     *
     * @param endpoint The connection to reject.
     */
    fun rejectConnection(context: Context, endpoint: Endpoint) {
        Nearby.getConnectionsClient(context).rejectConnection(endpoint.id)
    }

    /**
     * Google Nearby Connections Start discovery.
     */
    fun startDiscovering(context: Context, onDiscoveryStarted: () -> Unit, onDiscoveryFailed: () -> Unit, onEndpointDiscovered: (endpoints: HashMap<String, Endpoint>) -> Unit) {
        mIsDiscovering = true
        mDiscoveredEndpoints.clear()
        val endpointDiscoveryCallback = object : EndpointDiscoveryCallback() {
            override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
                if (mServiceId.equals(info.serviceId)) {
                    val endPoint = Endpoint(endpointId, info.endpointName)
                    mDiscoveredEndpoints.put(endpointId, endPoint)
                    onEndpointDiscovered.invoke(mDiscoveredEndpoints)

                }
            }

            override fun onEndpointLost(endpointId: String) {}
        }
        Nearby.getConnectionsClient(context)
                .startDiscovery(mServiceId!!, endpointDiscoveryCallback, DiscoveryOptions(STRATEGY))
                .addOnSuccessListener {
                    onDiscoveryStarted.invoke()
                }
                .addOnFailureListener {
                    mIsDiscovering = false
                    onDiscoveryFailed.invoke()
                }
    }

    /**
     * Are we looking for other devices?
     */
    fun isDiscovering() = mIsDiscovering

    /**
     * Google Nearby Connections - Stop discovery.
     */
    fun stopDiscovering(context: Context) {
        mIsDiscovering = false
        Nearby.getConnectionsClient(context).stopDiscovery()
    }

    /**
     * Connect to endpoint.
     *
     * @param endpoint The connection to connect to.
     */
    fun connectToEndpoint(context: Context, endpoint: Endpoint, onEndpointConnected: () -> Unit, onConnectionFailed: (endpoint: Endpoint) -> Unit) {
        if (mIsConnecting) {
            return
        }
        mIsConnecting = true
        val connectionLifecycleCallback = object : ConnectionLifecycleCallback() {
            override fun onConnectionInitiated(endpointId: String?, connectionInfo: ConnectionInfo?) {
                if (endpointId != null && connectionInfo != null) {
                    val endPoint = Endpoint(endpointId, connectionInfo.endpointName)
                    mPendingConnections[endpointId] = endPoint
                    // Automatically accept the connection on both sides
                    acceptConnection(context, endpoint)
                }
            }

            override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution?) {
                mIsConnecting = false
                if (resolution != null && resolution.status?.isSuccess == true) {
                    if (mPendingConnections.containsKey(endpointId)) {
                        val endPoint = mPendingConnections.remove(endpointId)
                        if (endPoint != null) {
                            mEstablishedConnections.put(endPoint.id, endPoint)
                        }
                    }
                    // Run the users connection established
                    onEndpointConnected.invoke()
                } else {
                    // Rejected or failed: the pending entry goes and the caller is told.
                    mPendingConnections.remove(endpointId)
                    onConnectionFailed.invoke(endpoint)
                }
            }

            override fun onDisconnected(endpointId: String) {
                if (!mEstablishedConnections.containsKey(endpointId)) {
                    return
                }
                if (mEstablishedConnections.containsKey(endpointId)) {
                    mEstablishedConnections.remove(endpointId)
                }
            }
        }
        Nearby.getConnectionsClient(context)
                .requestConnection(mName!!, endpoint.id, connectionLifecycleCallback)
                .addOnSuccessListener {}
                .addOnFailureListener {
                    mIsConnecting = false
                    onConnectionFailed.invoke(endpoint)
                }
    }

    /**
     * Disconnect from endpoint.
     *
     * @param endpoint The endpoint to disconnect from.
     */
    fun disconnect(context: Context, endpoint: Endpoint) {
        Nearby.getConnectionsClient(context).disconnectFromEndpoint(endpoint.id)
        mEstablishedConnections.remove(endpoint.id)
    }

    /**
     * Send message to endpoint.
     */
    fun sendMessage(context: Context, message: String?, to: String, onComplete: () -> Unit) {
        if (message != null) {
            Nearby.getConnectionsClient(context)
                    .sendPayload(to, Payload.fromBytes(message.toByteArray()))
                    .addOnCompleteListener {
                        onComplete.invoke()
                    }
        }
    }

    /**
     * Determines whether permissions needed for nearby connects have been granted in this passed in context.
     */
    fun hasPermissions(context: Context): Boolean {
        for (permission in NearbyConnectionsManager.REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }
}
