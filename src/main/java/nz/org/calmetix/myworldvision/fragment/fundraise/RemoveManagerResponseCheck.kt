/*
 * Passes successful responses through and turns any other response into an HttpException error, so
 * the subscriber's onError handles HTTP failures.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function

import retrofit2.HttpException
import retrofit2.Response

internal object RemoveManagerResponseCheck : Function<Response<Void>, Observable<Response<Void>>> {
  override fun apply(it: Response<Void>): Observable<Response<Void>>
      = if (it.isSuccessful) {
    Observable.just(it)
  } else {
    Observable.error(HttpException(it))
  }
}
