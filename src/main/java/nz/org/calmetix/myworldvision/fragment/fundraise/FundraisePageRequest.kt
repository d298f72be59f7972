/*
 * Maps a tick to a Retrofit call that loads the fundraising page for one profile id.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function
import nz.org.calmetix.myworldvision.model.FundraisingProfile
import nz.org.calmetix.myworldvision.network.NetworkClient
import retrofit2.Response

class FundraisePageRequest(private val profileId: String) : Function<Long, Observable<Response<FundraisingProfile>>> {

    /**
     * The time value is ignored, so every call starts a new request.
     */
    override fun apply(time: Long) =
            NetworkClient.apiService.getFundraisingPage(profileId)

}
