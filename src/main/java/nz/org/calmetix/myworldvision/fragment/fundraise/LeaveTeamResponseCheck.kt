/*
 * Stateless check that passes successful leave-team responses on and turns any other status into
 * an HttpException error.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function
import retrofit2.HttpException
import retrofit2.Response

object LeaveTeamResponseCheck : Function<Response<Void>, Observable<Response<Void>>> {

    override fun apply(response: Response<Void>) : Observable<Response<Void>> =
            if (response.isSuccessful) Observable.just(response) else Observable.error(HttpException(response))

}
