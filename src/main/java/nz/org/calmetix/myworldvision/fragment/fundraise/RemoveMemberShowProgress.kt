/*
 * Turns the fragment's progress indicator on when the timer tick arrives, before the delete
 * request is made.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import io.reactivex.functions.Consumer

internal class RemoveMemberShowProgress(val action: RemoveMemberAction) : Consumer<Long> {
  override fun accept(t: Long?) {
    action.fragment.showProgress(true)
  }
}
