/*
 * Handles a choice from a post's action list for the item at position: choice 0 opens that post
 * for editing, and choice 1 opens a second dialog that asks for confirmation before the same post
 * is deleted through DeletePostClickListener.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import android.app.AlertDialog
import android.content.DialogInterface

import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.model.FundraisingProfilePost
import nz.org.calmetix.myworldvision.util.Utils

internal class PostActionClickListener(val fragment: MyFundraisingDetailFragment,
                                       val position: Int) : DialogInterface.OnClickListener {
  override fun onClick(dialogInterface: DialogInterface, which: Int) {
    // Any other which value does nothing.
    when (which) {
      // Nothing is edited when the adapter is null or the item is not a FundraisingProfilePost.
      0 -> (fragment.mFundraisingPostsAdapter?.getItem(position) as? FundraisingProfilePost)?.let { post ->
        fragment.editPost(post) }
      1 -> {
        // activity!! throws if the fragment is no longer attached, and the Cancel button does
        // nothing.
        val builder = Utils.buildAlertDialog(fragment.activity!!, R.string.text_delete_post, R
            .string
            .text_delete_post_warning).setNegativeButton(R.string.button_cancel, NoOpClickListener)
            .setPositiveButton(R.string.button_delete, DeletePostClickListener(fragment, position))
        val dialog: AlertDialog = builder.create()
        // Registered before show() so that it is in place when the dialog appears.
        dialog.setOnShowListener(ErrorButtonColorListener(fragment, dialog))
        dialog.show()
      }
    }
  }

}
