/*
 * Maps the timer tick, whose value is ignored, to a membership patch call that sets the
 * supporter's role on the profile to newRole; RemoveManagerAction passes "Member".
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function

import nz.org.calmetix.myworldvision.model.PatchData
import nz.org.calmetix.myworldvision.network.NetworkClient

import retrofit2.Response

internal class RemoveManagerPatchRequest(val profileId: String, val supporterId: String, val newRole: String)
  : Function<Long, Observable<Response<Void>>> {
  override fun apply(@Suppress("UNUSED_PARAMETER") it: Long): Observable<Response<Void>>
      = NetworkClient.apiService.patchMembership(
      profileId,
      supporterId,
      PatchData.makeUpdateMembershipRoleMethod(newRole))
}
