/*
 * Maps the timer tick to the team lookup for one supporter, passing the include names through
 * unchanged to the API call.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function

import nz.org.calmetix.myworldvision.model.FundraisingTeam
import nz.org.calmetix.myworldvision.network.NetworkClient

import retrofit2.Response

class FundraisingTeamsSupporterMapper(private val supporterId: Int, private val include: Array<String>
): Function<Long, Observable<Response<List<FundraisingTeam>>>> {

    override fun apply(it: Long) = NetworkClient.apiService
            .getTeamsForSupporter(supporterId, include)
}
