/*
 * Maps a tick to a Retrofit call that fetches the list of posts for one fundraising profile.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function
import nz.org.calmetix.myworldvision.model.FundraisingProfilePost
import nz.org.calmetix.myworldvision.network.NetworkClient
import retrofit2.Response

class ProfilePostsRequest(private val profileId: String) : Function<Long, Observable<Response<List<FundraisingProfilePost>>>> {

    /**
     * The time value is unused, so each tick refetches the list.
     */
    override fun apply(time: Long) =
            NetworkClient.apiService.getFundraisingProfilePosts(profileId)

}
