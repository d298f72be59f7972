/*
 * Checks the join-team PATCH response. A successful one is passed on unchanged, and any other
 * becomes an HttpException error, so subscribers reach onError instead of onNext.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function

import retrofit2.HttpException
import retrofit2.Response

internal object JoinTeamResponseFunction : Function<Response<Void>, Observable<Response<Void>>> {
    @Throws(Exception::class)
    override fun apply(it: Response<Void>): Observable<Response<Void>> {
        return if (it.isSuccessful) Observable.just(it) else Observable.error(HttpException(it))
    }
}
