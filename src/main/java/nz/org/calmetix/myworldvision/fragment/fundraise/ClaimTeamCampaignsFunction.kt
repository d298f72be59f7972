/*
 * The second step of the team claim chain. It receives the claim PATCH response and, only when
 * that call succeeded, requests the fundraising campaigns for the same team id.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.model.FundraisingCampaign
import nz.org.calmetix.myworldvision.network.NetworkClient

import retrofit2.HttpException
import retrofit2.Response

internal class ClaimTeamCampaignsFunction internal constructor(private val teamId: String) : Function<Response<Void>, Observable<Response<List<FundraisingCampaign>>>> {
    @Throws(Exception::class)
    override fun apply(it: Response<Void>): Observable<Response<List<FundraisingCampaign>>> {
        // A non-2xx response becomes an HttpException error, so the campaigns request is skipped
        // and the subscriber's onError runs instead.
        return if (it.isSuccessful) {
            NetworkClient.apiService.getFundraisingCampaigns(teamId, Const.FundraiseProfileType.TEAM == Const.FundraiseProfileType.INDIVIDUAL)
        } else Observable.error(HttpException(it))

    }
}
