/*
 * Lets the user write a new text update, or edit an existing one, for a fundraising profile, with
 * at most one picture, and uploads it as a multipart request. newInstance stores the post in the
 * arguments and onCreate reads it back. Whether that post has an id decides if the post button
 * creates or updates. Picking a picture first checks camera permission, then launches the picker;
 * onActivityResult saves the image, keeps its file URI in mImagePath and shows a preview. Posting
 * builds the image part and body, runs an Rx request, and on success closes the activity after a
 * delay.
 */
package nz.org.calmetix.myworldvision.fragment.fundraise

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import com.esafirm.imagepicker.features.ImagePicker
import com.squareup.picasso.Picasso
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import java.io.File
import java.util.concurrent.TimeUnit
import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.fragment.BaseFragment
import nz.org.calmetix.myworldvision.model.ErrorResponse
import nz.org.calmetix.myworldvision.model.FundraisingProfilePost
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.setOnClickAction
import nz.org.calmetix.myworldvision.util.RoundRectTransform
import nz.org.calmetix.myworldvision.util.Utils
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.HttpException
import retrofit2.Response

class ProfilePostFragment : BaseFragment(), TextWatcher {

  private var mImagePath: String? = null
  private var mImgHero: ImageView? = null

  /**
   * When null, tapping post sends nothing, because both create and edit read the profile id from
   * it.
   */
  private var mProfilePost: FundraisingProfilePost? = null
  private var mImageGroup: RelativeLayout? = null
  private var mTxtMessage: EditText? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    mProfilePost = arguments?.getSerializable(Const.Keys.KEY_DATA) as? FundraisingProfilePost
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // Inflation and listener wiring happen only once, so a recreated view reuses mRootView without
    // adding listeners twice.
    if (mRootView == null) {
      mRootView = inflater.inflate(R.layout.fragment_fundraising_profile_post, container, false)

      mTxtMessage = mRootView?.findViewById(R.id.txt_input)
      mTxtMessage?.addTextChangedListener(this)

      mImgHero = mRootView?.findViewById(R.id.img_hero)
      mImageGroup = mRootView?.findViewById(R.id.image_group)
      mRootView?.findViewById<ImageView>(R.id.btn_remove)?.let { btnRemove ->
        btnRemove.setOnClickAction {
          onRemove()
        }
      }

      mRootView?.findViewById<ImageView>(R.id.btn_add_image)?.let { btnAddImage ->
        btnAddImage.setOnClickAction {
          onAddImage()
        }
      }
    }

    return mRootView
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Ask for confirmation before leaving with unsaved changes
    setDisplayHomeAsUpEnabled(true, View.OnClickListener {
      // A new post asks for confirmation if any text was typed or an image is shown. An existing
      // post asks only when its text differs from the original body, so changing only the image
      // leaves without asking.
      if (mProfilePost?.id == null && ((mTxtMessage?.text?.length ?: 0) > 0 || mImageGroup?.visibility == View.VISIBLE)
          || mProfilePost?.id != null && mTxtMessage?.text?.toString() != mProfilePost?.body) {
        val dialog = Utils.buildAlertDialog(activity!!, R.string.text_discard_draft, R.string.text_discard_draft_warning)
            .setNegativeButton(R.string.button_cancel) { _, _ -> }
            .setPositiveButton(R.string.button_discard) { _, _ -> popBackStack() }
            .create()

        // The positive button is coloured in the show listener because the dialog's buttons are
        // read only once it is shown.
        dialog.setOnShowListener { _ ->
          val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
          button.setTextColor(ContextCompat.getColor(activity!!, R.color.colorError))
        }
        dialog.show()
      } else {
        popBackStack()
      }
    })
    setTitle(getString(R.string.title_post_update))
    setNavigationRightItem(R.drawable.btn_post_item, View.OnClickListener {
      if (mProfilePost?.id == null) {
        onCreatePost()
      } else {
        onEditPost()
      }
    })
    // Disabled before setText runs below; that setText fires onTextChanged, which enables the
    // button again whenever the existing body is not empty.
    setNavigationRightItemEnabled(false)

    // A null or empty URL leaves the image group as the layout defines it.
    updateImage(mProfilePost?.imageUrl)

    mTxtMessage?.setText(mProfilePost?.body)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Only results from the cover picker are handled here; every call is still passed to super.
    if (resultCode == Activity.RESULT_OK && requestCode == Const.Requests.REQ_IMG_PICKER_COVER) {
      val images = ImagePicker.getImages(data)
      // The first picked image is copied with Utils.saveBitmapFile, and the file's URI is both
      // kept for upload and shown as the preview.
      with(images?.get(0)?.path) {
        val imageFile = Utils.saveBitmapFile(activity!!, this)
        val uri = Uri.fromFile(imageFile)
        val path = uri?.toString()
        mImagePath = path
        updateImage(path)
      }
    }

    super.onActivityResult(requestCode, resultCode, data)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    if (requestCode == Const.Requests.REQ_PERMISSION) {
      // A single denied result shows a warning and stops; the picker opens only when no result is
      // denied.
      grantResults.forEach { result ->
        if (result == PackageManager.PERMISSION_DENIED) {
          showWarning(resources.getString(R.string.text_permission_denied))
          return
        }
      }

      onPhotoAdd()
    }

    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
  }

  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    // The post button is enabled only while the message has text, so an image with no text cannot
    // be posted.
    if ((s?.length ?: 0) > 0) {
      setNavigationRightItemEnabled(true)
    } else {
      setNavigationRightItemEnabled(false)
    }
  }

  /**
   * Clears only the local path and preview; nothing is sent to the server here.
   */
  private fun onRemove() {
    mImagePath = null
    mImageGroup?.visibility = View.GONE

    Utils.hideKeyboard(mTxtMessage)
  }

  private fun onAddImage() {
    // With permission already granted the picker opens at once; otherwise it opens from
    // onRequestPermissionsResult after the user agrees.
    if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      onPhotoAdd()
    } else {
      val permissions = arrayOf(Manifest.permission.CAMERA)
      requestPermissions(permissions, Const.Requests.REQ_PERMISSION)
    }

    Utils.hideKeyboard(mTxtMessage)
  }

  private fun onPhotoAdd() {
    // The picked image comes back through onActivityResult under REQ_IMG_PICKER_COVER.
    ImagePicker.create(this)
        .returnAfterFirst(false)
        .single()
        .start(Const.Requests.REQ_IMG_PICKER_COVER)
  }

  private fun updateImage(imageUrl: String?) {
    // The old drawable is cleared first so a previous image is not seen while Picasso loads. The
    // image is shrunk to fit 2048 by 2048 but never enlarged, then given rounded corners.
    if (!TextUtils.isEmpty(imageUrl)) {
      mImgHero?.setImageDrawable(null)
      mImageGroup?.visibility = View.VISIBLE

      Picasso.with(activity).load(imageUrl)
          .resize(2048, 2048).centerInside().onlyScaleDown()
          .transform(RoundRectTransform(15f))
          .into(mImgHero)
    }
  }

  private fun onCreatePost() {
    mProfilePost?.let {
      it.fundraisingProfileId?.let { fundraisingProfileId ->
        showProgress(true)

        var filePart: MultipartBody.Part? = null
        if (mImagePath != null) {
          val file = File(mImagePath?.replace("file://", ""))
          filePart = MultipartBody.Part.createFormData("Image", file.name,
              RequestBody.create(MediaType.parse("image/*"), file))
        }

        // A fresh object carries only the body; the image travels separately as the "Image" part.
        val post = FundraisingProfilePost()
        post.body = mTxtMessage?.text?.toString()

        createFundraisingProfilePost(fundraisingProfileId, filePart, post)
      }
    }
  }

  private fun onEditPost() {
    Utils.safeLet(mProfilePost?.fundraisingProfileId, mProfilePost?.id) { profileId, postId ->
      showProgress(true)

      var filePart: MultipartBody.Part? = null
      if (mImagePath != null) {
        val file = File(mImagePath?.replace("file://", ""))
        filePart = MultipartBody.Part.createFormData("Image", file.name,
            RequestBody.create(MediaType.parse("image/*"), file))
      }

      val post = FundraisingProfilePost()
      post.body = mTxtMessage?.text?.toString()

      updateFundraisingProfilePost(profileId, postId, filePart, post)
    }
  }

  override fun afterTextChanged(s: Editable?) {}

  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

  private fun createFundraisingProfilePost(profileId: String, filePart: MultipartBody.Part?, post: FundraisingProfilePost) {
    // The zero-delay timer starts the chain, so showProgress runs as part of it. The second
    // flatMap turns an unsuccessful response into an HttpException, so it reaches onError and is
    // read by ErrorResponse.parseError.
    val observable = Observable.timer(0, TimeUnit.SECONDS)
        .doOnNext { showProgress(true) }
        .flatMap { NetworkClient.apiService.createFundraisingProfilePost(profileId, filePart, post) }
        .flatMap { response ->
          if (response.isSuccessful) {
            return@flatMap Observable.just(response)
          }
          Observable.error<Response<Void>>(HttpException(response))
        }
        .compose(NetworkClient.mySchedulers())

    // The subscription is registered through addDisposable. On success a message is shown, then
    // after LONG_DELAY the activity returns RESULT_OK with intentData and finishes.
    addDisposable(observable.subscribeBy(
        onError = { e ->
          showError(ErrorResponse.parseError(e))
          showProgress(false)
        },
        onComplete = {
          showProgress(false)
        },
        onNext = {
          showInfo(R.string.message_post_success)
          postAction({
            activity?.setResult(Activity.RESULT_OK, intentData)
            activity?.finish()
          }, Const.Timeouts.LONG_DELAY)
        }
    ))
  }

  private fun updateFundraisingProfilePost(profileId: String, postId: String, filePart: MultipartBody.Part?, post: FundraisingProfilePost) {
    // The same chain as createFundraisingProfilePost, but it sends the update for the existing
    // postId.
    val observable = Observable.timer(0, TimeUnit.SECONDS)
        .doOnNext { showProgress(true) }
        .flatMap { NetworkClient.apiService.updateFundraisingProfilePost(profileId, postId, filePart, post) }
        .flatMap { response ->
          if (response.isSuccessful) {
            return@flatMap Observable.just(response)
          }
          Observable.error<Response<Void>>(HttpException(response))
        }
        .compose(NetworkClient.mySchedulers())

    addDisposable(observable.subscribeBy(
        onError = { e ->
          showError(ErrorResponse.parseError(e))
          showProgress(false)
        },
        onComplete = {
          showProgress(false)
        },
        onNext = {
          showInfo(R.string.message_post_success)
          postAction({
            activity?.setResult(Activity.RESULT_OK, intentData)
            activity?.finish()
          }, Const.Timeouts.LONG_DELAY)
        }
    ))
  }

  companion object {
    private const val TAG = "ProfilePostFragment"

    /**
     * A null post leaves the arguments empty, so mProfilePost stays null and the screen starts
     * blank.
     */
    fun newInstance(post: FundraisingProfilePost?): BaseFragment {
      val fragment = ProfilePostFragment()
      val args = Bundle()
      post?.let {
        args.putSerializable(Const.Keys.KEY_DATA, post)
      }
      fragment.arguments = args
      return fragment
    }
  }
}
