/*
 * Dialog handler that opens the chosen team member's support page in an external browser. It
 * builds that page's address from this profile's support URL.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import android.content.DialogInterface
import nz.org.calmetix.myworldvision.model.TeamMember
import nz.org.calmetix.myworldvision.util.Utils

class TeamMemberClickListener(private val fragment: MyFundraisingDetailFragment,
                              private val member: TeamMember?
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        Utils.safeLet(fragment.mFundraisingProfile?.id, member?.profileId) {
            fundraisingProfileId, memberProfileId ->
            // Swap this profile's id in the support URL for the member's id
            val url = fragment.mFundraisingProfile?.supportSomeoneUrl
                    ?.replace(fundraisingProfileId, memberProfileId)
            Utils.openExternalBrowser(fragment.activity!!, url)
        }
    }

}
