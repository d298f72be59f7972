package nz.org.calmetix.myworldvision.model

import java.io.Serializable

/**
 * Content of a campaign's one-off or monthly donation option. Nothing reads its fields, so none
 * are mapped.
 */
class DonationTypeContent : Serializable
