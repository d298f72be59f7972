/*
 * Ignores the Long it gets from the timer and returns the patchAuth call from
 * NetworkClient.apiService for the PatchData passed in at construction.
 */
package nz.org.calmetix.myworldvision.fragment.profile

import io.reactivex.Observable
import io.reactivex.functions.Function

import nz.org.calmetix.myworldvision.model.PatchData
import nz.org.calmetix.myworldvision.network.NetworkClient

import retrofit2.Response

internal class PatchAuthRequest(private val patchData: PatchData) : Function<Long, Observable<Response<Void>>> {
    override fun apply(t: Long): Observable<Response<Void>> = NetworkClient.apiService.patchAuth(patchData)
}
