/*
 * Ignores the starting timer's Long and sends a PATCH for the fundraising page profileId, carrying
 * the join-team change from PatchData.makeJoinTeamMethod. teamId may be null and is handed on as
 * it is.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function

import nz.org.calmetix.myworldvision.model.PatchData
import nz.org.calmetix.myworldvision.network.NetworkClient

import retrofit2.Response

internal class JoinTeamPatchFunction internal constructor(private val profileId: String, private val teamId: String?) : Function<Long, Observable<Response<Void>>> {
    @Throws(Exception::class)
    override fun apply(it: Long): Observable<Response<Void>> {
        return NetworkClient.apiService.patchFundraisingPage(profileId, PatchData.makeJoinTeamMethod(teamId))
    }
}
