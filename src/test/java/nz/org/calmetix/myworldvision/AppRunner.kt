package nz.org.calmetix.myworldvision

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import io.reactivex.plugins.RxJavaPlugins
import backend.BackendServer
import nz.org.calmetix.myworldvision.network.ApiService
import nz.org.calmetix.myworldvision.network.AuthService
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.network.PaymentService
import nz.org.calmetix.myworldvision.util.PrefUtils
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Runs the app under Robolectric as Android would: the backend stand-in, the manifest's launcher
 * activity or an app link, started activities followed, results handed back to their callers.
 */
object AppRunner {
    /** The backend stand-in, started once; [url] points at a running one instead. */
    private var url: String? = System.getProperty("backend")
    val backend: BackendServer? by lazy { if (url != null) null else BackendServer().also { it.start(); url = it.baseUrl } }
    /** Intents the app started for other apps (browser, share, SMS...). */
    val external = mutableListOf<Intent>()
    private val stack = mutableListOf<Pair<ActivityController<out Activity>, Int?>>()

    val app: Application get() = RuntimeEnvironment.getApplication()
    val current: Activity get() = stack.last().first.get()

    /** The app's RxJava tasks running now: a request and the work on its answer are one task. */
    private val running = AtomicInteger()

    init {
        RxJavaPlugins.setScheduleHandler { task -> Runnable { running.incrementAndGet(); try { task.run() } finally { running.decrementAndGet() } } }
    }

    /** Points the app at the backend: call before the app's first request. */
    fun connect() {
        backend
        ApiService.BASE_PROD = url!!
        AuthService.BASE_PROD = url!!
        PaymentService.PX_POST_PROD = url + "pxpost.aspx"
    }

    /**
     * Starts the launcher activity, or the activity that declares [link], and lets the screen settle;
     * a fresh install unless [keep] (the app's preferences outlive a test in its companion object).
     */
    fun start(link: String? = null, keep: Boolean = false): Activity {
        connect()
        if (!keep) PrefUtils.resetPreferences()
        stack.clear(); external.clear()
        // The Design library's snackbar queue outlives the app: one that an earlier test left
        // showing would hold back every later snackbar.
        Class.forName("android.support.design.widget.SnackbarManager").getDeclaredMethod("getInstance")
                .apply { isAccessible = true }.invoke(null).let { m ->
                    for (f in listOf("currentSnackbar", "nextSnackbar")) m.javaClass.getDeclaredField(f).apply { isAccessible = true }.set(m, null)
                }
        val intent = if (link == null) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        open(intent, null)
        settle()
        return current
    }

    /**
     * Stores what the sign-in screen stores (the token, then the supporter) and starts the app:
     * the starting point of the signed-in jobs. Sign-in itself is tested through its screen.
     */
    fun signIn(email: String, password: String): Activity {
        connect()
        PrefUtils.resetPreferences()
        PrefUtils.saveToken(NetworkClient.login(email, password).blockingFirst())
        PrefUtils.saveUser(NetworkClient.apiService.getSupporterById(PrefUtils.getSupporterId()!!.toInt()).blockingFirst().body())
        return start(keep = true)
    }

    private fun open(intent: Intent, requestCode: Int?): Boolean {
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
        if (info == null || info.packageName != app.packageName) { external.add(intent); return false }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.name) as Class<Activity>
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) stack.clear()
        stack.add(Robolectric.buildActivity(cls, intent).setup() to requestCode)
        return true
    }

    /**
     * Runs the main looper, its clock moving on, and the app's background calls until the screen
     * has not changed for a while, on the wall clock and on the looper's (a delayed tap), and no
     * background task is running.
     */
    fun settle(quietMillis: Long = 600, maxMillis: Long = 15000) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + maxMillis
        var last = ""
        var quietSince = System.currentTimeMillis()
        var quietSinceOnLooper = SystemClock.uptimeMillis()
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(20))
            val moved = follow()
            val text = if (stack.isEmpty()) "" else screenText()
            val requested = backend?.lastRequest ?: 0L
            if (moved || text != last || requested > quietSince || running.get() > 0) { last = text; quietSince = maxOf(requested, System.currentTimeMillis()); quietSinceOnLooper = SystemClock.uptimeMillis() }
            else if (System.currentTimeMillis() - quietSince > quietMillis && SystemClock.uptimeMillis() - quietSinceOnLooper > quietMillis) return
            Thread.sleep(10)
        }
    }

    /** Waits until [condition] holds, running the app meanwhile. */
    fun waitFor(maxMillis: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + maxMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; screen:\n" + screenText() }
            settle(50, 200)
        }
    }

    private fun follow(): Boolean {
        var moved = false
        shadowOf(app).nextStartedActivity?.let { next ->
            val asked = stack.lastOrNull()?.let { shadowOf(it.first.get()) }
            val forResult = asked?.peekNextStartedActivityForResult()?.takeIf { it.intent.filterEquals(next) }
            if (forResult != null) asked.nextStartedActivityForResult
            open(next, forResult?.requestCode)
            moved = true
        }
        // Finished activities leave the stack; a result goes back to the one that asked for it.
        while (stack.isNotEmpty() && stack.last().first.get().isFinishing) {
            val (done, requestCode) = stack.removeAt(stack.size - 1)
            done.pause().stop().destroy()
            val caller = stack.lastOrNull()?.first?.get() ?: break
            if (requestCode != null) {
                val s = shadowOf(done.get())
                shadowOf(caller).receiveResult(done.intent, s.resultCode, s.resultIntent)
            }
            moved = true
        }
        return moved
    }

    /** The visible text of the current screen, a line a view, with a showing dialog's after it. */
    fun screenText(): String {
        val lines = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView) {
                val t = v.text?.toString().orEmpty().ifEmpty { v.hint?.toString().orEmpty() }
                if (t.isNotBlank()) lines.add(t)
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        if (stack.isNotEmpty()) walk(current.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { walk(it) }
        return lines.joinToString("\n")
    }

    /** The topmost shown view with [id] (fragments added over others repeat ids). */
    fun <T : View> find(id: Int): T {
        var found: View? = null
        fun walk(v: View) {
            if (!v.isShown) return
            if (v.id == id) found = v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(current.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { walk(it) }
        @Suppress("UNCHECKED_CAST")
        return found as T? ?: throw AssertionError("no view ${app.resources.getResourceEntryName(id)}; screen:\n" + screenText())
    }

    /** Pauses and resumes the current activity, as leaving the app briefly and coming back does. */
    fun pauseAndResume() { stack.last().first.pause().resume(); settle() }

    /**
     * Pulls the shown list down to refresh. The layout calls its listener only once the pulled
     * spinner has settled, which takes drawn frames, so the listener is called here.
     */
    fun pullToRefresh(): SwipeRefreshLayout = find<SwipeRefreshLayout>(R.id.refreshLayout).apply {
        isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    fun type(id: Int, text: String) { find<TextView>(id).text = text; settle() }

    fun click(id: Int) { check(find<View>(id).performClick()); settle() }

    /** Finds a visible view showing [text], for a tap. */
    fun viewWithText(text: String): View {
        var found: View? = null
        fun walk(v: View) {
            if (found != null || !v.isShown) return
            if (v is TextView && v.text?.toString() == text) found = v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { walk(it) }
        if (found == null) walk(current.window.decorView)
        return found ?: throw AssertionError("no view shows \"$text\"; screen:\n" + screenText())
    }
}
