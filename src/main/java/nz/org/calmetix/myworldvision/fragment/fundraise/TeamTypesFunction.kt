/*
 * A stateless singleton that ignores the starting timer's Long and requests the list of team types
 * with no parameters. Because it is an object, the same instance serves every flatMap.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function

import nz.org.calmetix.myworldvision.model.TeamTypes
import nz.org.calmetix.myworldvision.network.NetworkClient

import retrofit2.Response

internal object TeamTypesFunction : Function<Long, Observable<Response<List<TeamTypes>>>> {
    @Throws(Exception::class)
    override fun apply(it: Long): Observable<Response<List<TeamTypes>>> {
        return NetworkClient.apiService.getTeamTypes()
    }
}
