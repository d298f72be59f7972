/*
 * Uploads the given file part as the profile photo on a Long emission, ignoring its value, and
 * emits the ProfilePhoto body directly.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function
import nz.org.calmetix.myworldvision.model.ProfilePhoto
import nz.org.calmetix.myworldvision.network.NetworkClient
import okhttp3.MultipartBody

/**
 * Unlike the page create and update requests, this one requires the file part to be non-null.
 */
internal class UploadProfilePhotoRequest(private val filePart: MultipartBody.Part) :
        Function<Long, Observable<ProfilePhoto>> {

    @Throws(Exception::class)
    override fun apply(t: Long): Observable<ProfilePhoto> {
        return NetworkClient.apiService.uploadProfilePhoto(filePart)
    }
}
