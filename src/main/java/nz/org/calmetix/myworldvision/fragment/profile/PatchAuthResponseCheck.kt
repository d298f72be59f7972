/*
 * Passes a successful response on unchanged and wraps any other in an HttpException error, so
 * failed status codes end in the subscriber's onError.
 */
package nz.org.calmetix.myworldvision.fragment.profile

import io.reactivex.Observable
import io.reactivex.functions.Function

import retrofit2.HttpException
import retrofit2.Response

internal object PatchAuthResponseCheck : Function<Response<Void>, Observable<Response<Void>>> {
    override fun apply(response: Response<Void>): Observable<Response<Void>> = when {
        response.isSuccessful -> Observable.just(response)
        else -> Observable.error(HttpException(response))
    }
}
