/*
 * The first step of the team claim chain. It ignores the Long emitted by the starting timer and
 * sends a PATCH built by PatchData.makeClaimTeamMethod for the stored team id.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function

import nz.org.calmetix.myworldvision.model.PatchData
import nz.org.calmetix.myworldvision.network.NetworkClient

import retrofit2.Response

internal class ClaimTeamPatchFunction internal constructor(private val teamId: String) : Function<Long, Observable<Response<Void>>> {
    @Throws(Exception::class)
    override fun apply(it: Long): Observable<Response<Void>> {
        return NetworkClient.apiService.patchTeam(teamId, PatchData.makeClaimTeamMethod())
    }
}
