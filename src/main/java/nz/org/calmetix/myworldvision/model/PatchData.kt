/*
 * Builds the request body for a patch call: an operation plus a payload of any shape. Each
 * companion factory sets the operation together with its matching payload, so callers need not
 * pair them by hand. The nested classes give payloads their JSON field names when Gson serializes
 * them. Some operations carry a bare string, a number or no payload at all.
 */
package nz.org.calmetix.myworldvision.model

import com.google.gson.annotations.SerializedName

class PatchData {
	/**
	 * Written as the SerializedName of its PatchOperations constant, so ChangePassword is sent as
	 * changePassword.
	 */
	@SerializedName("operation")
	var operation: PatchOperations? = null

	/**
	 * Typed Any, so Gson writes it by its runtime type: a nested class becomes a JSON object and a
	 * string stays a plain string.
	 */
	@SerializedName("data")
	var data: Any? = null


	class ResendActivation(@SerializedName("emailAddress")
							var emailAddress: String?,
							@SerializedName("includeNativeScheme")
							var includeNativeScheme: Boolean?)

	@Deprecated("")
	class ChangePledgeAmount(
			@SerializedName("newAmount")
			var newAmount: Double?
	)

	class AddPassword(
			@SerializedName("password")
			var password: String?
	)

	class ChangePassword(
			@SerializedName("oldPassword")
			var oldPassword: String?,
			@SerializedName("newPassword")
			var newPassword: String?
	)

	class UpdateMembershipRole(
			@SerializedName("role")
			var role: String?
	)

	class JoinTeam(
			@SerializedName("teamId")
			var teamId: String?
	)

	companion object {
		fun makeAddPassword(password: String?) : PatchData {
			val data = PatchData()
			data.operation = PatchOperations.AddPassword
			data.data = AddPassword(password)
			return data
		}

		fun makeChangePassword(oldPassword: String?, newPassword: String?) : PatchData {
			val data = PatchData()
			data.operation = PatchOperations.ChangePassword
			data.data = ChangePassword(oldPassword, newPassword)
			return data
		}

		fun makeChangePledgeAmount(newAmount: Double?): PatchData {
			val data = PatchData()
			data.operation = PatchOperations.ChangePledgeAmount
			// The bare number is the payload, not a ChangePledgeAmount wrapper, so data is sent
			// as, say, 25.0 rather than as an object.
			data.data = newAmount
			return data
		}

		fun makeChangePaymentMethod(newPaymentMethodId : String?) : PatchData {
			val data = PatchData()
			data.operation = PatchOperations.ChangePaymentMethod
			data.data = newPaymentMethodId
			return data
		}

		fun makeResendActivation(emailAddress : String?, includeNativeScheme : Boolean?): PatchData {
			val data = PatchData()
			data.operation = PatchOperations.ResendActivation
			data.data = ResendActivation(emailAddress, includeNativeScheme)
			return data
		}

		fun makeSetDefaultPaymentMethod() : PatchData {
			val data = PatchData()
			data.operation = PatchOperations.SetDefaultPaymentMethod
			// No payload here; the operation name alone carries the request, as in the other
			// null-data factories.
			data.data = null
			return data
		}

		fun makeRemovePaymentMethod(optionalNewPaymentId : String?): PatchData {
			val data = PatchData()
			data.operation = PatchOperations.RemovePaymentMethod
			// The optional id is sent as a plain string in data; null leaves data empty.
			data.data = optionalNewPaymentId
			return data
		}

		fun makeLeaveTeamMethod() : PatchData {
			val data = PatchData()
			data.operation = PatchOperations.LeaveTeam
			data.data = null
			return data
		}

		fun makeJoinTeamMethod(teamId: String?) : PatchData {
			val data = PatchData()
			data.operation = PatchOperations.JoinTeam
			data.data = JoinTeam(teamId)
			return data
		}

		fun makeUpdateMembershipRoleMethod(newRole: String?) : PatchData {
			val data = PatchData()
			data.operation = PatchOperations.UpdateMembershipRole
			data.data = UpdateMembershipRole(newRole)
			return data
		}

		fun makeClaimTeamMethod() : PatchData {
			val data = PatchData()
			data.operation = PatchOperations.ClaimTeam
			data.data = null
			return data
		}
	}

}
