/*
 * Runs on completion to turn the fragment's progress indicator off.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

internal class RemoveMemberHideProgress(val action: RemoveMemberAction) : () -> Unit {
  override fun invoke() {
    action.fragment.showProgress(false)
  }
}
