/*
 * On a Long emission, whose value is ignored, this sends a delete for the page with the id given
 * at construction.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function
import nz.org.calmetix.myworldvision.network.NetworkClient
import retrofit2.Response

internal class DeleteFundraisingPageRequest(private val id: String) :
        Function<Long, Observable<Response<Void>>> {

    @Throws(Exception::class)
    override fun apply(t: Long): Observable<Response<Void>> {
        // The bodiless Response carries only the HTTP status, which DeleteFundraisingPageResult
        // checks.
        return NetworkClient.apiService.deleteFundraisingPage(id)
    }
}
