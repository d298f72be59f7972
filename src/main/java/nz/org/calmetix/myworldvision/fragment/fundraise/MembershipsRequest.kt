/*
 * Maps a tick to a Retrofit call that lists the team memberships of one profile.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function
import nz.org.calmetix.myworldvision.model.TeamMember
import nz.org.calmetix.myworldvision.network.NetworkClient
import retrofit2.Response

class MembershipsRequest(private val profileId: String) : Function<Long, Observable<Response<List<TeamMember>>>> {

    /**
     * The time value is ignored.
     */
    override fun apply(time: Long) =
            NetworkClient.apiService.getMemberships(profileId)

}
