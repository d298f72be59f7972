/*
 * Turns each incoming tick into one campaigns request for use in flatMap. The Long value is
 * ignored, so every tick sends the same call.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function

import nz.org.calmetix.myworldvision.model.FundraisingCampaign
import nz.org.calmetix.myworldvision.network.NetworkClient

import retrofit2.Response

internal object FundraisingCampaignsRequest : Function<Long, Observable<Response<List<FundraisingCampaign>>>> {
    override fun apply(t: Long): Observable<Response<List<FundraisingCampaign>>> {
        // Both arguments are passed as null, and the raw Retrofit response is returned.
        return NetworkClient.apiService.getFundraisingCampaigns(null, null)
    }
}
