/*
 * Ignores the incoming Long and calls getTeamTypes, emitting the raw response that holds the list
 * of team types. Nothing is checked or unwrapped here.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function
import nz.org.calmetix.myworldvision.model.TeamTypes
import nz.org.calmetix.myworldvision.network.NetworkClient
import retrofit2.Response

internal object TeamTypesRequest : Function<Long, Observable<Response<List<TeamTypes>>>> {

    @Throws(Exception::class)
    override fun apply(t: Long): Observable<Response<List<TeamTypes>>> {
        return NetworkClient.apiService.getTeamTypes()
    }
}
