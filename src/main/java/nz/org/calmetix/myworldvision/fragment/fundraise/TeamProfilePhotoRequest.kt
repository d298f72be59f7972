/*
 * On a Long emission, whose value is ignored, this fetches the team with the stored id and emits
 * the raw Response<FundraisingTeam>. No status check is done here.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function
import nz.org.calmetix.myworldvision.model.FundraisingTeam
import nz.org.calmetix.myworldvision.network.NetworkClient
import retrofit2.Response

internal class TeamProfilePhotoRequest(private val teamId: String) :
        Function<Long, Observable<Response<FundraisingTeam>>> {

    @Throws(Exception::class)
    override fun apply(t: Long): Observable<Response<FundraisingTeam>> {
        return NetworkClient.apiService.getTeam(teamId)
    }
}
