/*
 * Maps the timer tick, whose value is unused, to the delete-membership call for memberId on
 * profileId.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function

import nz.org.calmetix.myworldvision.network.NetworkClient

import retrofit2.Response

internal class RemoveMemberDeleteRequest(val profileId: String, val memberId: String) : Function<Long, Observable<Response<Void>>> {
  override fun apply(it: Long): Observable<Response<Void>>
      = NetworkClient.apiService.deleteMembership(profileId, memberId)
}
