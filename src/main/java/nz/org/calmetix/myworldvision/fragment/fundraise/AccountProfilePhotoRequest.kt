/*
 * Ignores the incoming Long and emits the profile photo body from getProfilePhoto on the shared
 * API service.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.functions.Function
import nz.org.calmetix.myworldvision.model.ProfilePhoto
import nz.org.calmetix.myworldvision.network.NetworkClient

internal object AccountProfilePhotoRequest : Function<Long, Observable<ProfilePhoto>> {

    @Throws(Exception::class)
    override fun apply(t: Long): Observable<ProfilePhoto> {
        // Unlike most requests in this package, the photo body comes back directly, with no
        // Response wrapper to check.
        return NetworkClient.apiService.getProfilePhoto()
    }

}
