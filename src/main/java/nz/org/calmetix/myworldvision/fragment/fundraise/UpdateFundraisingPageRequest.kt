/*
 * On a Long emission, whose value is ignored, this sends an update with the stored page id,
 * profile and optional file part. UpdateFundraisingPageResult checks the status.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function
import nz.org.calmetix.myworldvision.model.FundraisingProfile
import nz.org.calmetix.myworldvision.network.NetworkClient
import okhttp3.MultipartBody
import retrofit2.Response

/**
 * The file part may be null and is passed on unchanged, while id and profile are required.
 */
internal class UpdateFundraisingPageRequest(private val id: String,
                                            private val filePart: MultipartBody.Part?,
                                            private val profile: FundraisingProfile) :
        Function<Long, Observable<Response<Void>>> {

    @Throws(Exception::class)
    override fun apply(t: Long): Observable<Response<Void>> {
        return NetworkClient.apiService.updateFundraisingPage(id, filePart, profile)
    }
}
