/*
 * Removes a member from a fundraising profile with a delete call. It follows the same progress,
 * reload and error steps as RemoveManagerAction.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy

import java.util.concurrent.TimeUnit

import nz.org.calmetix.myworldvision.network.NetworkClient

internal class RemoveMemberAction(val fragment: MyFundraisingDetailFragment) : (String, String) -> Unit {
  override fun invoke(profileId: String, memberId: String) {
    // The single timer tick starts the chain, so progress shows before the delete request is made,
    // and an error skips the onComplete handler.
    Observable.timer(0, TimeUnit.SECONDS)
        .doOnNext(RemoveMemberShowProgress(this))
        .flatMap(RemoveMemberDeleteRequest(profileId, memberId))
        .flatMap(RemoveMemberResponseCheck)
        .compose(NetworkClient.mySchedulers())
        .subscribeBy(
            onError = RemoveMemberShowError(this),
            onComplete = RemoveMemberHideProgress(this),
            onNext = RemoveMemberReload(this)
        ).let {
      fragment.addDisposable(it)
    }
  }
}
