package nz.org.calmetix.myworldvision.model

/**
 * One row of a preference list, wrapping the interest cause, region or notification item it shows
 * in data.
 */
class PreferenceItem {
    var id: String? = null
    var label: String? = null
    var selected: Boolean? = null
    var data: Any? = null
}
