/*
 * Names each patch operation and fixes the wire string Gson uses for it; valueOf turns a received
 * string back into a constant.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

enum class PatchOperations {
	@SerializedName("addPassword")
	AddPassword,

	@SerializedName("changePassword")
	ChangePassword,

	@SerializedName("resendActivation")
	ResendActivation,

	@SerializedName("changePledgeAmount")
	ChangePledgeAmount,

	@SerializedName("changePaymentMethod")
	ChangePaymentMethod,

	@SerializedName("setPreferred")
	SetDefaultPaymentMethod,

	@SerializedName("suspend")
	RemovePaymentMethod,

	@SerializedName("LeaveTeam")
	LeaveTeam,

	@SerializedName("JoinTeam")
	JoinTeam,

	@SerializedName("ClaimTeam")
	ClaimTeam,

	@SerializedName("UpdateRole")
	UpdateMembershipRole,

	/**
	 * Fallback constant that valueOf returns for strings it does not recognise.
	 */
	@SerializedName("unknownOperation")
	UnknownOperation;

	companion object {
		/**
		 * Matches exact, case-sensitive wire strings, so "suspend" gives RemovePaymentMethod. Null
		 * or any string not listed here gives UnknownOperation rather than throwing as the
		 * built-in enum lookup does.
		 */
		fun valueOf(value: String?): PatchOperations {
			return when (value) {
				"addPassword" -> AddPassword
				"changePassword" -> ChangePassword
				"resendActivation" -> ResendActivation
				"changePledgeAmount" -> ChangePledgeAmount
				"changePaymentMethod" -> ChangePaymentMethod
				"setPreferred" -> SetDefaultPaymentMethod
				"suspend" -> RemovePaymentMethod
				"LeaveTeam" -> LeaveTeam
				"UpdateRole" -> UpdateMembershipRole
				else -> UnknownOperation
			}
		}
	}
}
