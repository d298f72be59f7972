/*
 * Turns View clicks into an RxJava stream: register an instance as a click listener, and each
 * click emits the clicked view to clickSubject's subscribers.
 */
package nz.org.calmetix.myworldvision.util

import android.view.View
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class OnClickAdapter : View.OnClickListener {
    val clickSubject: PublishSubject<View> = PublishSubject.create()

    fun asSubject(): Subject<View> {
        return clickSubject
    }

    override fun onClick(view: View?) {
        clickSubject.onNext(view!!)
    }
}
