package nz.org.calmetix.myworldvision.Nearby

/**
 * A device found or connected through Nearby Connections: its endpoint id and advertised name.
 */
data class Endpoint(val id: String, val name: String)
