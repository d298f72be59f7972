/*
 * Ignores the starting timer's Long and requests teams for the typed name together with
 * campaignCode, which may be null. The fixed value 50 is sent as the third argument on every call.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function

import nz.org.calmetix.myworldvision.model.FundraisingTeam
import nz.org.calmetix.myworldvision.network.NetworkClient

import retrofit2.Response

internal class TeamsFunction internal constructor(private val name: String, private val campaignCode: String?) : Function<Long, Observable<Response<List<FundraisingTeam>>>> {
    @Throws(Exception::class)
    override fun apply(it: Long): Observable<Response<List<FundraisingTeam>>> {
        return NetworkClient.apiService.getTeams(name, campaignCode, 50)
    }
}
