/*
 * Turns the starting timer's Long into a fundraising campaigns request for the given team.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.model.FundraisingCampaign
import nz.org.calmetix.myworldvision.network.NetworkClient

import retrofit2.Response

internal class FundraisingCampaignsFunction internal constructor(private val fundraiseType: String, private val teamId: String?) : Function<Long, Observable<Response<List<FundraisingCampaign>>>> {
    @Throws(Exception::class)
    override fun apply(it: Long): Observable<Response<List<FundraisingCampaign>>> {
        // The boolean argument is true only when fundraiseType equals the INDIVIDUAL profile type,
        // so TEAM gives false. teamId may be null and is passed on unchanged.
        return NetworkClient.apiService.getFundraisingCampaigns(teamId, fundraiseType == Const.FundraiseProfileType.INDIVIDUAL)
    }
}
