package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName
import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.data.Database

class Phone (@SerializedName("countryCode") var countryCode: String?,
			 @SerializedName("areaCode") var areaCode: String?,
			 @SerializedName("nationalNumber") var nationalNumber: String?) {

	override fun toString(): String {
		// A blank country code falls back to the default country's calling code, then to
		// DEFAULT_DIAL_CODE. The parts are joined without separators; a missing part adds nothing.
		return "${ if (countryCode.isNullOrBlank()) Database.getCountryByCode(Const.DEFAULT_COUNTRY)?.callingCode ?: Const.DEFAULT_DIAL_CODE else countryCode}${areaCode.orEmpty()}${nationalNumber.orEmpty()}"
	}
}
