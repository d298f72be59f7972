// Stand-in for Google Play services Nearby (com.google.android.gms.nearby.Nearby): every context
// gets the same connections client, as there is one radio per device.
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

object Nearby {

    private val connectionsClient = ConnectionsClient()

    @JvmStatic
    fun getConnectionsClient(context: Context): ConnectionsClient = connectionsClient
}
