/*
 * Maps a tick to a PATCH of the profile's fundraising page that carries a leave-team operation.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function
import nz.org.calmetix.myworldvision.model.PatchData
import nz.org.calmetix.myworldvision.network.NetworkClient
import retrofit2.Response

class LeaveTeamRequest(private val profileId: String) :
        Function<Long, Observable<Response<Void>>> {

    /**
     * The response has no body, so only its status matters.
     */
    override fun apply(time: Long) =
            NetworkClient.apiService.patchFundraisingPage(profileId, PatchData.makeLeaveTeamMethod())

}
