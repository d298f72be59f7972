/*
 * On any error, shows the parsed error and turns progress off, because onComplete does not follow
 * an error.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import nz.org.calmetix.myworldvision.model.ErrorResponse

internal class RemoveManagerShowError(val action: RemoveManagerAction) : (Throwable) -> Unit {
  override fun invoke(throwable: Throwable) {
    action.fragment.showError(ErrorResponse.parseError(throwable))
    action.fragment.showProgress(false)
  }
}
