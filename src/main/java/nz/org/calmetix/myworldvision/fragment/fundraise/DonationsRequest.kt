/*
 * Maps a tick to a Retrofit call that fetches one page of donations for a profile.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function
import nz.org.calmetix.myworldvision.model.FundraisingDonationPage
import nz.org.calmetix.myworldvision.network.NetworkClient
import retrofit2.Response

class DonationsRequest(private val profileId: String,
                       private val fragment: MyFundraisingDetailFragment,
                       private val token: String?,
                       private val take: Int) :
        Function<Long, Observable<Response<FundraisingDonationPage>>> {

    /**
     * The time value is unused, and token and take pass straight through, with token possibly
     * null.
     */
    override fun apply(time: Long) =
            NetworkClient.apiService.getDonations(profileId, token, take)

}
