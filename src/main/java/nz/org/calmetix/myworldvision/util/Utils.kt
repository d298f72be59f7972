package nz.org.calmetix.myworldvision.util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.ResultReceiver
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout

import com.facebook.AccessToken

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.Serializable
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.R
import nz.org.calmetix.myworldvision.activity.DetailsActivity

/**
 * Helpers shared by the screens: keyboard, dialogs, messages, formats, validation and files.
 */
object Utils {

    fun hideKeyboard(view: View?, resultReceiver: ResultReceiver? = null) {
        if (view == null) return
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0, resultReceiver)
    }

    /**
     * Formats an amount as NZ currency, e.g. "$1,234.50", or "$1,235" with no fraction digits. A
     * null amount shows as zero.
     */
    fun getCurrencyFormat(value: Number?, fractionDigits: Int = 2): String {
        val format = NumberFormat.getCurrencyInstance(Const.DEFAULT_LOCALE)
        format.minimumFractionDigits = fractionDigits
        format.maximumFractionDigits = fractionDigits
        return format.format(value ?: 0)
    }

    fun buildAlertDialog(context: Context, title: Int, message: Int): AlertDialog.Builder =
            AlertDialog.Builder(context).setTitle(title).setMessage(message)

    /**
     * A null title leaves the dialog without one.
     */
    fun buildAlertDialog(context: Context, title: CharSequence?, message: CharSequence?): AlertDialog.Builder =
            AlertDialog.Builder(context).setTitle(title).setMessage(message)

    /**
     * Opens a view in DetailsActivity; the callers add the transition.
     */
    fun viewDetails(activity: Activity, viewId: String, data: Serializable?) {
        val intent = Intent(activity, DetailsActivity::class.java)
        intent.putExtra(Const.Keys.KEY_VIEW_ID, viewId)
        intent.putExtra(Const.Keys.KEY_DATA, data)
        activity.startActivity(intent)
    }

    /**
     * Runs block only when both values are non-null.
     */
    inline fun <T1 : Any, T2 : Any, R : Any> safeLet(p1: T1?, p2: T2?, block: (T1, T2) -> R?): R? =
            if (p1 != null && p2 != null) block(p1, p2) else null

    fun openExternalBrowser(context: Context, url: String?) {
        if (url.isNullOrBlank()) return
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun isValidPassword(password: CharSequence?): Boolean =
            password != null && Const.Patterns.PATTERN_PASSWORD_BASIC.toRegex().matches(password)

    fun isValidEmail(email: CharSequence?): Boolean =
            !email.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /**
     * Copies the image at path as a JPEG for upload, scaled down to fit MAX_PHOTO_WIDTH_HEIGHT.
     * Gives null when there is no path or the image cannot be read or written.
     */
    fun saveBitmapFile(context: Context, path: String?): File? {
        if (path == null) return null
        val source = BitmapFactory.decodeFile(path) ?: return null
        val scale = Const.MAX_PHOTO_WIDTH_HEIGHT.toFloat() / Math.max(source.width, source.height)
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(source, Math.round(source.width * scale), Math.round(source.height * scale), true)
        } else {
            source
        }
        val file = File(context.cacheDir, "upload_${System.currentTimeMillis()}.jpg")
        return try {
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, Const.UPLOAD_JPEG_QUALITY, it) }
            file
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    fun isFacebookConnected(): Boolean = AccessToken.getCurrentAccessToken() != null

    /**
     * Milliseconds of a local date in the given format; now when the date is null or unreadable.
     */
    fun getLocalDateTime(date: String?, format: String): Long {
        if (date == null) return System.currentTimeMillis()
        return DateUtils.parseDate(date, format).time
    }

    /**
     * Reads a server date (GMT, with or without time) and writes it in local time in the given
     * format. Gives null when the date is null or unreadable.
     */
    fun getLocalDateString(date: String?, format: String): String? {
        if (date == null) return null
        for (pattern in arrayOf(Const.DateFormat.DATE_FORMAT_SERVER, Const.DateFormat.DATE_FORMAT_ZONE, Const.DateFormat.DATE_FORMAT_SERVER_SIMPLE)) {
            val parser = SimpleDateFormat(pattern, Locale.US)
            parser.timeZone = TimeZone.getTimeZone("GMT")
            try {
                return SimpleDateFormat(format, Const.DEFAULT_LOCALE).format(parser.parse(date))
            } catch (e: ParseException) {
            }
        }
        return null
    }

    /**
     * Whole years from first to last, e.g. an age.
     */
    fun getDiffYears(first: Date, last: Date): Int {
        val firstCalendar = Calendar.getInstance()
        firstCalendar.time = first
        val lastCalendar = Calendar.getInstance()
        lastCalendar.time = last
        var diff = lastCalendar.get(Calendar.YEAR) - firstCalendar.get(Calendar.YEAR)
        if (firstCalendar.get(Calendar.MONTH) > lastCalendar.get(Calendar.MONTH) ||
                firstCalendar.get(Calendar.MONTH) == lastCalendar.get(Calendar.MONTH) && firstCalendar.get(Calendar.DAY_OF_MONTH) > lastCalendar.get(Calendar.DAY_OF_MONTH)) {
            diff--
        }
        return diff
    }

    fun getProfileName(firstName: String?, lastName: String?): String =
            listOfNotNull(firstName, lastName).joinToString(" ")

    fun showInfo(view: View?, message: Int, duration: Int, gravity: Int) {
        if (view == null) return
        showSnackbar(Snackbar.make(view, message, duration), R.color.colorPrimary, gravity)
    }

    fun showInfo(view: View?, message: CharSequence?, duration: Int, gravity: Int) {
        if (view == null) return
        showSnackbar(Snackbar.make(view, message ?: "", duration), R.color.colorPrimary, gravity)
    }

    fun showWarning(view: View?, message: Int, duration: Int, gravity: Int) {
        if (view == null) return
        showSnackbar(Snackbar.make(view, message, duration), R.color.colorError, gravity)
    }

    fun showWarning(view: View?, message: CharSequence?, duration: Int, gravity: Int) {
        if (view == null) return
        showSnackbar(Snackbar.make(view, message ?: "", duration), R.color.colorError, gravity)
    }

    private fun showSnackbar(snackbar: Snackbar, color: Int, gravity: Int) {
        val view = snackbar.view
        view.setBackgroundColor(ContextCompat.getColor(view.context, color))
        val params = view.layoutParams
        when (params) {
            is CoordinatorLayout.LayoutParams -> params.gravity = gravity
            is FrameLayout.LayoutParams -> params.gravity = gravity
        }
        view.layoutParams = params
        snackbar.show()
    }

    /**
     * Slides a view up by dy pixels, or back down from there when visible.
     */
    fun transitionY(view: View?, visible: Boolean, duration: Long, dy: Int, listener: Animator.AnimatorListener? = null) {
        val animator = if (visible) {
            ObjectAnimator.ofFloat(view, "translationY", -dy.toFloat(), 0f)
        } else {
            ObjectAnimator.ofFloat(view, "translationY", 0f, -dy.toFloat())
        }
        listener?.let { animator.addListener(it) }
        animator.duration = duration
        animator.start()
    }

    /**
     * A new, empty PDF file in dir, for a downloaded tax receipt.
     */
    fun createPdfFile(dir: File): File = File.createTempFile("invoice_", ".pdf", dir)
}
