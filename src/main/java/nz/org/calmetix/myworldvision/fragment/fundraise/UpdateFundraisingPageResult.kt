/*
 * Checks an update response: a 2xx status is emitted unchanged, and any other status ends the
 * stream with an HttpException.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function
import retrofit2.HttpException
import retrofit2.Response

internal object UpdateFundraisingPageResult :
        Function<Response<Void>, Observable<Response<Void>>> {

    @Throws(Exception::class)
    override fun apply(voidResponse: Response<Void>): Observable<Response<Void>> {
        return if (voidResponse.isSuccessful) {
            Observable.just(voidResponse)
        } else {
            // For example, a 400 status fails isSuccessful, so the error carries that response for
            // the subscriber to inspect.
            Observable.error<Response<Void>>(HttpException(voidResponse))
        }
    }
}
