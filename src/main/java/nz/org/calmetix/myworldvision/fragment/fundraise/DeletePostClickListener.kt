/*
 * Dialog handler that deletes the post at a fixed adapter position.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import android.content.DialogInterface
import nz.org.calmetix.myworldvision.model.FundraisingProfilePost

class DeletePostClickListener(private val fragment: MyFundraisingDetailFragment,
                              private val position: Int
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The safe cast passes null if the adapter is null or the item is not a post.
        fragment.deletePost(fragment.mFundraisingPostsAdapter?.getItem(position)
                as? FundraisingProfilePost)
    }

}
