/*
 * Follows a page creation with a fetch of the new page. A 2xx creation response leads to
 * getFundraisingPage with the returned id, and any other response becomes an HttpException error.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function
import nz.org.calmetix.myworldvision.model.CreateFundraisingProfileResponse
import nz.org.calmetix.myworldvision.model.FundraisingProfile
import nz.org.calmetix.myworldvision.network.NetworkClient
import retrofit2.HttpException
import retrofit2.Response

internal object FetchCreatedFundraisingPage :
        Function<Response<CreateFundraisingProfileResponse>, Observable<Response<FundraisingProfile>>> {

    @Throws(Exception::class)
    override fun apply(response: Response<CreateFundraisingProfileResponse>):
            Observable<Response<FundraisingProfile>> {
        return if (response.isSuccessful) {
            // If the body or its id is null, the !! throws a NullPointerException out of apply
            // instead of making the request.
            NetworkClient.apiService
                    .getFundraisingPage(response.body()?.id!!)
        } else {
            Observable.error<Response<FundraisingProfile>>(HttpException(response))
        }
    }
}
