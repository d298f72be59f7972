/*
 * Maps a tick value to a Retrofit call that fetches the fundraising campaign for one fixed code.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function
import nz.org.calmetix.myworldvision.model.FundraisingCampaign
import nz.org.calmetix.myworldvision.network.NetworkClient
import retrofit2.Response

class CampaignRequest(private val campaignCode: String) : Function<Long, Observable<Response<FundraisingCampaign>>> {

    /**
     * The time argument is ignored, so each call issues a fresh request.
     */
    override fun apply(time: Long) =
            NetworkClient.apiService.getFundraisingCampaign(campaignCode)

}
