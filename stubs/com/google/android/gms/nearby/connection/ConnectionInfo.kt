// Stand-in for Nearby Connections' ConnectionInfo, DiscoveredEndpointInfo and ConnectionResolution:
// what a peer tells about itself and how a connection request ended.
package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.Status

class ConnectionInfo(val endpointName: String)

class DiscoveredEndpointInfo(val serviceId: String, val endpointName: String)

class ConnectionResolution(val status: Status)
