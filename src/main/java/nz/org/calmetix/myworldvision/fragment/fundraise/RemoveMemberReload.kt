/*
 * On a successful response, refetches the fragment's memberships, and the response itself is
 * unused.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import retrofit2.Response

internal class RemoveMemberReload(val action: RemoveMemberAction) : (Response<Void>) -> Unit {
  override fun invoke(response: Response<Void>) {
    action.fragment.getMemberships()
  }
}
