/*
 * Shows the device's contacts that have a mobile number, filtered by a name prefix typed into the
 * search box, and sends a chosen contact a fundraising invite by SMS. Each keystroke restarts the
 * cursor loader with the new prefix, and the finished cursor is swapped into the list adapter.
 * Tapping a row, or its button, moves that same cursor to the row and passes it to the invite
 * step. The invite step checks the SEND_SMS permission and asks for it when missing. Once the
 * permission is granted, it opens a messaging app prefilled with a team or donor message from the
 * profile passed in the arguments.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.support.v4.widget.SimpleCursorAdapter
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.adapter.ContactsAdapter
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.FundraisingProfile
import nz.org.calmetix.myworldvision.util.Utils
import android.support.v4.app.LoaderManager

class InviteContactsFragment: BaseFragment(),
		View.OnClickListener,
		TextWatcher,
		LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener {

	private var mTxtSearch: EditText? = null
	private var mContactsList: ListView? = null
	private var mCursorAdapter: SimpleCursorAdapter? = null
	/**
	 * Read from the arguments in onCreate; it is null when the argument is absent or is not a
	 * FundraisingProfile.
	 */
	private var mFundraisingProfile: FundraisingProfile? = null

	/**
	 * These pair up by index with TO_IDS: the display name goes to txt_primary and the phone
	 * number to txt_secondary.
	 */
	private val FROM_COLUMNS: Array<String> = arrayOf(
		ContactsContract.Contacts.DISPLAY_NAME,
		ContactsContract.CommonDataKinds.Phone.NUMBER
	)

	private val TO_IDS: IntArray = intArrayOf(
		R.id.txt_primary,
		R.id.txt_secondary
	)

	/**
	 * _ID is included because SimpleCursorAdapter requires a column named _id in its cursor.
	 */
	private val PROJECTION: Array<String> = arrayOf(
		ContactsContract.Contacts._ID,
		ContactsContract.Contacts.DISPLAY_NAME,
		ContactsContract.CommonDataKinds.Phone.NUMBER,
		ContactsContract.Data.DATA2
	)

	/**
	 * The single ? is bound to mSelectionArgs[0]. For phone rows DATA2 holds the number type, so
	 * only mobile numbers match.
	 */
	private val SELECTION: String =
			ContactsContract.Contacts.DISPLAY_NAME + " LIKE ? AND " +
					ContactsContract.Data.DATA2 + " = '" +
					ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE + "'"

	private var mSearchString: String = ""
	/**
	 * This is a one-slot array created once; onCreateLoader overwrites slot 0 before every query,
	 * so the initial empty value is never queried.
	 */
	private val mSelectionArgs: Array<String> = arrayOf(mSearchString)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		arguments?.let { bundle ->
			mFundraisingProfile = bundle.getSerializable(Const.Keys.KEY_DATA) as? FundraisingProfile
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// The root view is kept across view recreation, so the listeners, the adapter and
		// initLoader are set up only once.
		if(mRootView == null) {
			mRootView = inflater.inflate(R.layout.fragment_invite_contacts, container, false)
			mRootView?.let { rootView ->
				rootView.findViewById<LinearLayout?>(R.id.background)?.setOnClickListener(this)
			}

			mTxtSearch = mRootView?.findViewById(R.id.search)
			mTxtSearch?.addTextChangedListener(this)

			mContactsList = mRootView?.findViewById(R.id.contacts_list)

			mCursorAdapter = ContactsAdapter(
					activity,
					R.layout.view_fundraising_list_item,
					null,
					FROM_COLUMNS,
					TO_IDS,
					0,
					this
			)

			mContactsList?.adapter = mCursorAdapter
			mContactsList?.onItemClickListener = this

			// Loader id 0 is the same id that onTextChanged restarts.
			loaderManager.initLoader(0, null, this)
		}

		return mRootView
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		setDisplayHomeAsUpEnabled(true)
		setTitle(getString(R.string.text_invite_contacts))
	}

	override fun showProgress(show: Boolean) {
		// The page_indicator update is posted and skipped entirely once the fragment is finishing.
		if(isFinishing) return
		postAction {
			mRootView?.let { view ->
				view.findViewById<View?>(R.id.page_indicator)?.let {
					it.visibility = if(show) View.VISIBLE else View.GONE
				}
			}
		}
	}

	override fun onClick(view: View?) {
		when(view?.id) {
			R.id.background -> Utils.hideKeyboard(mTxtSearch)
			R.id.list_item_button -> {
				// The button's tag holds its row position as an Int, and the list is found two
				// parents up, so the item layout must keep that nesting depth.
				val holderAdapterIndex: Int = view.tag as Int
				val listView: AdapterView<*>? = (view.parent.parent) as? AdapterView<*>
				val cursor: Cursor = (listView?.adapter as SimpleCursorAdapter).cursor
				inviteContact(holderAdapterIndex, cursor)
			}
		}
	}

	override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
		// Append anything the user has entered to the query parameters variable
		mSelectionArgs[0] = mSearchString + "%"
		// The id and args parameters are ignored, and rows are sorted by display name, A to Z.
		return CursorLoader(
				activity!!,
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				PROJECTION,
				SELECTION,
				mSelectionArgs,
				ContactsContract.Contacts.DISPLAY_NAME + " ASC"
		)
	}

	override fun onLoaderReset(loader: Loader<Cursor>) {
		// Releases the adapter's reference so it does not read a cursor that the loader is
		// closing.
		mCursorAdapter?.swapCursor(null)
	}

	override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
		mCursorAdapter?.swapCursor(data)
	}

	override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
		val cursor: Cursor = (parent?.adapter as SimpleCursorAdapter).cursor
		inviteContact(position, cursor)
	}

	override fun afterTextChanged(s: Editable?) {

	}

	override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

	}

	override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
		// Typing "Ann" restarts the loader with the argument "Ann%", which narrows the list to
		// names starting with Ann.
		mSearchString = s.toString()
		loaderManager.restartLoader(0, null, this)
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		if(requestCode == Const.Requests.REQ_PERMISSION) {
			// grantResults can be empty if the request was interrupted. On a grant, the SMS goes
			// to the row the cursor was moved to before the request.
			if(!grantResults.isEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				sendInviteBySms((mCursorAdapter as SimpleCursorAdapter).cursor)
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
	}

	private fun inviteContact(position: Int, cursor: Cursor) {
		// The cursor's position decides which number sendInviteBySms reads, both now and after a
		// permission result.
		cursor.moveToPosition(position)

		// Check SEND_SMS permission
		if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale should be shown, no request is made and the tap has no effect.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.SEND_SMS)) {
				requestPermissions(
						arrayOf(Manifest.permission.SEND_SMS),
						Const.Requests.REQ_PERMISSION
				)
			}
		}
		else {
			sendInviteBySms(cursor)
		}
	}

	private fun sendInviteBySms(cursor: Cursor) {
		val contact = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))

		// Team profiles get the member message and join URL; all others get the donor message and
		// donor URL, joined by a space.
		val message: String = if(mFundraisingProfile?.profileType == Const.FundraiseProfileType.TEAM) {
			"${mFundraisingProfile?.campaign?.defaultMemberShareMessage} ${mFundraisingProfile?.joinUrl}"
		}
		else {
			"${mFundraisingProfile?.campaign?.defaultDonorShareMessage} ${mFundraisingProfile?.donorUrl}"
		}

		// The sms: URI carries the number, and the sms_body extra prefills the message text.
		startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("sms:$contact"))
				.putExtra("sms_body", message))
	}

	companion object {
		/**
		 * Stores the profile under KEY_DATA, which onCreate reads back.
		 */
		fun newInstance(fundraisingProfile: FundraisingProfile?): BaseFragment {
			val fragment = InviteContactsFragment()
			val bundle = Bundle()
			bundle.putSerializable(Const.Keys.KEY_DATA, fundraisingProfile)
			fragment.arguments = bundle
			return fragment
		}
	}
}
