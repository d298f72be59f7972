/*
 * Demotes a manager by patching their membership role to Member. Progress shows while the request
 * runs, and memberships are reloaded on success or a parsed error is shown on failure.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy

import java.util.concurrent.TimeUnit

import nz.org.calmetix.myworldvision.network.NetworkClient

internal class RemoveManagerAction(val fragment: MyFundraisingDetailFragment) : (String, String) -> Unit {
  override fun invoke(profileId: String, supporterId: String) {
    // timer(0) emits a single 0L at once to start the chain. A non-successful response becomes an
    // error that skips onNext and onComplete, so RemoveManagerShowError must also hide the
    // progress.
    Observable.timer(0, TimeUnit.SECONDS)
        .doOnNext(RemoveManagerShowProgress(this))
        .flatMap(RemoveManagerPatchRequest(profileId, supporterId, "Member"))
        .flatMap(RemoveManagerResponseCheck)
        .compose(NetworkClient.mySchedulers())
        .subscribeBy(
            onError = RemoveManagerShowError(this),
            onComplete = RemoveManagerHideProgress(this),
            onNext = RemoveManagerReload(this)
        ).let {
      fragment.addDisposable(it)
    }
  }
}
