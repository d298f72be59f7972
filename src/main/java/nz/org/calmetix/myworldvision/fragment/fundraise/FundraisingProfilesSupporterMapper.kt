/*
 * Supplies the step in the profile lookup chain that turns the timer tick into a request for the
 * supporter's fundraising profiles. It always asks for INDIVIDUAL profiles with the false flag,
 * filtered by the campaign code and hasTeam it was built with.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.model.FundraisingProfile
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.util.RunnableAdapter

import retrofit2.Response

class FundraisingProfilesSupporterMapper(private val supporterId: Int,
                                         private val fragment: FundraisingCauseFragment,
                                         private val campaignCode: String?,
                                         private val hasTeam: Boolean?,
                                         private val action: RunnableAdapter
): Function<Long, Observable<Response<List<FundraisingProfile>>>> {

    /**
     * The tick value is ignored, and each apply issues a fresh profile request.
     */
    override fun apply(it: Long) = NetworkClient.apiService
            .getFundraisingProfilesForSupporter(supporterId, false,
                    Const.FundraiseProfileType.INDIVIDUAL, campaignCode, hasTeam)
}
