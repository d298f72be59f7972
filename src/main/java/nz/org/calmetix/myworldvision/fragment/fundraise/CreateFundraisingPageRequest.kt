/*
 * Wraps page creation as an RxJava function. A Long emission, whose value is ignored, sends the
 * profile and an optional file part.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function
import nz.org.calmetix.myworldvision.model.CreateFundraisingProfileResponse
import nz.org.calmetix.myworldvision.model.FundraisingProfile
import nz.org.calmetix.myworldvision.network.NetworkClient
import okhttp3.MultipartBody
import retrofit2.Response

/**
 * A null file part is passed straight on to createFundraisingPage, while the profile is always
 * required.
 */
internal class CreateFundraisingPageRequest(private val filePart: MultipartBody.Part?,
                                            private val profile: FundraisingProfile) :
        Function<Long, Observable<Response<CreateFundraisingProfileResponse>>> {

    @Throws(Exception::class)
    override fun apply(t: Long): Observable<Response<CreateFundraisingProfileResponse>> {
        // The raw Response is kept so its status can be checked, and FetchCreatedFundraisingPage
        // takes exactly this type.
        return NetworkClient.apiService.createFundraisingPage(filePart, profile)
    }
}
