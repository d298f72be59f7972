package nz.org.calmetix.myworldvision.model

/**
 * What the interest screens use of a cause or a region.
 */
interface InterestItem {
    var id: String?
    var name: String?
    var iconUrl: String?
    var order: Int?
    var selected: Boolean?
}
