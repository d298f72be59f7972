package nz.org.calmetix.myworldvision.fragment.fundraise

import android.content.DialogInterface
import nz.org.calmetix.myworldvision.model.FundraisingProfilePost

/**
 * Delete button of the post delete dialog: deletes the post at the listener's position.
 */
internal class PostDeleteListener(private val listener: PostActionClickListener) :
        DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        listener.fragment.deletePost(listener.fragment.mFundraisingPostsAdapter?.getItem(listener.position)
                as? FundraisingProfilePost)
    }

}
