/*
 * Click helpers that route a view's clicks through an Rx stream debounced by
 * Const.Timeouts.MIDDLE_DELAY ms on the main thread, so a burst of taps runs the action once,
 * after the tapping stops.
 */
package nz.org.calmetix.myworldvision

import android.view.View
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

fun View.setOnClickAction(action: (View) -> Unit) {
    RxView.clicks(this)
            .debounce(Const.Timeouts.MIDDLE_DELAY,
            TimeUnit.MILLISECONDS,
            AndroidSchedulers.mainThread())
            .subscribe { action(this) }
}

/**
 * doOnNext runs at once on every click, before the debounce; only action is debounced.
 */
fun View.setOnClickAction(doOnNext: (View) -> Unit, action: (View) -> Unit) {
    RxView.clicks(this)
            .doOnNext { doOnNext(this) }
            .debounce(Const.Timeouts.MIDDLE_DELAY,
                    TimeUnit.MILLISECONDS,
                    AndroidSchedulers.mainThread())
            .subscribe { action(this) }
}
