/*
 * Deletes one fundraising post as a reactive chain tied to the detail fragment. Unsuccessful HTTP
 * responses become errors, progress shows while the chain runs, and the post list reloads after a
 * successful delete.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.network.NetworkClient
import retrofit2.HttpException

class DeletePost(private val fragment: MyFundraisingDetailFragment) : (String, String) -> Unit {

    override fun invoke(profileId: String, postId: String) {
        // The zero-second timer emits once, so the progress step and the request run inside the
        // chain after subscription.
        val disposable = Observable
                .timer(0, TimeUnit.SECONDS)
                .doOnNext { fragment.showProgress(true) }
                .flatMap { NetworkClient.apiService.deleteFundraisingProfilePost(profileId, postId) }
                .flatMap { if (it.isSuccessful) Observable.just(it) else Observable.error(HttpException(it)) }
                .compose(NetworkClient.mySchedulers())
                .subscribeBy(
                        onError = {
                            fragment.showError(ErrorResponse.parseError(it))
                            fragment.showProgress(false)
                        },
                        onNext = {
                            fragment.showInfo(R.string.text_delete_post_success)
                            fragment.getFundraisingProfilePosts()
                        },
                        onComplete = {
                            fragment.showProgress(false)
                        }
                )
        // Handing the disposable to the fragment lets it cancel the request later.
        fragment.addDisposable(disposable)
    }

}
