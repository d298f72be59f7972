/*
 * Keeps the running Application in a companion so static helpers can reach resources, system
 * services, shared preferences and a main-thread Handler from anywhere. onCreate sets up the
 * database, the analytics SDK, a disk-cached image loader and a global Rx error handler.
 * registerDeviceToken sends the push token to the backend once the user is authenticated. logout
 * first asks the backend to unregister the token and then, whether that call succeeds or fails,
 * deletes the instance ID, clears preferences and tables, and restarts at the authentication
 * screen on the main thread.
 */
package nz.org.calmetix.myworldvision

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.support.multidex.MultiDexApplication
import android.util.Log
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.iid.FirebaseInstanceId
import com.jakewharton.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import io.reactivex.Observable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.rxkotlin.subscribeBy
import nz.org.calmetix.myworldvision.activity.AuthenticateActivity
import nz.org.calmetix.myworldvision.data.Database
import nz.org.calmetix.myworldvision.model.DeviceRegistrations
import nz.org.calmetix.myworldvision.network.NetworkClient
import nz.org.calmetix.myworldvision.util.PrefUtils
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.HttpException
import java.io.IOException

class AppApplication : MultiDexApplication() {
    companion object {
        private const val TAG = "AppApplication"

        /**
         * Assigned in init, so it is set before onCreate runs and before any companion helper
         * reads it.
         */
        lateinit var application: AppApplication

        fun getString(resId: Int) = application.getString(resId)
        fun getString(resId: Int, vararg formatArgs: Any?) =
                application.getString(resId, *formatArgs)

        fun getText(resId: Int) = application.getText(resId)
        fun <T>getSystemService(name: String): T =
                application.getSystemService(name) as T

        /**
         * The lock is held only while the unregister call is started; the cleanup runs later,
         * after the network result arrives.
         */
        @Synchronized
        fun logout() {
            unregisterDeviceToken {
                PrefUtils.resetPreferences()
                Database.dropAllTables()
                // NEW_TASK is required when starting an activity from an application context, and
                // CLEAR_TASK removes the existing activities so Back cannot return to signed-in
                // screens.
                application.startActivity(Intent(application, AuthenticateActivity::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
        }

        fun postAction(action: Runnable) {
            Handler(Looper.getMainLooper()).post(action)
        }

        fun postAction(action: () -> Unit) {
            Handler(Looper.getMainLooper()).post { action() }
        }

        fun postAction(action: () -> Unit, delayMillis: Long) {
            Handler(Looper.getMainLooper()).postDelayed({ action() }, delayMillis)
        }

        fun registerDeviceToken(token: String?) {
            // Nothing is sent or saved for a signed-out user.
            if (!PrefUtils.isAuthenticated())
                return

            val registrations = DeviceRegistrations()
            val instance = FirebaseInstanceId.getInstance()
            registrations.installationId = instance.id
            registrations.platform = Const.PLATFORM
            registrations.pnsHandle = token
            val observable = NetworkClient.apiService.registerDeviceToken(registrations)
                    .flatMap {
                        // A non-2xx response becomes an HttpException, so it goes to onError and
                        // the token is not saved.
                        if (it.isSuccessful) {
                            Observable.just(it)
                        } else {
                            Observable.error(HttpException(it))
                        }
                    }
                    .compose(NetworkClient.mySchedulers())
            observable.subscribeBy(
                    onError = { },
                    onNext = {
                        PrefUtils.saveDeviceToken(token)
                    }
            )
        }

        private fun unregisterDeviceToken(action: () -> Unit) {
            // Used by both onError and onNext, so logout proceeds even when the server call fails
            // or the network is down.
            val onComplete = {
                try {
                    // Deleting the instance ID invalidates the current push token; an IOException
                    // is printed and the cleanup still continues.
                    FirebaseInstanceId.getInstance().deleteInstanceId()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                postAction(action)
            }
            val observable = NetworkClient.apiService.unregisterDeviceToken(
                    FirebaseInstanceId.getInstance().id)
                    .flatMap {
                        if (it.isSuccessful) {
                            Observable.just(it)
                        } else {
                            Observable.error(HttpException(it))
                        }
                    }
                    .compose(NetworkClient.mySchedulers())
            observable.subscribeBy(
                    onError = {
                        onComplete()
                    },
                    onNext = {
                        onComplete()
                    }
            )
        }

        /**
         * Created on first access, after application is set; mode 0 is MODE_PRIVATE.
         */
        val sharedPreferences: SharedPreferences by lazy {
            application.getSharedPreferences(getString(R.string.app_name), 0)
        }
    }

    init {
        application = this
    }

    override fun onCreate() {
        super.onCreate()

        Database.initializeDatabase(baseContext)
        FacebookSdk.sdkInitialize(applicationContext)
        AppEventsLogger.activateApp(this)
        initializePicasso(baseContext)
        // Rx errors that have no subscriber left to receive them come here and are only logged,
        // instead of crashing the process.
        RxJavaPlugins.setErrorHandler { e: Throwable ->
            Log.d(TAG, "exception: ${e.localizedMessage}")
        }
    }

    private fun initializePicasso(context: Context) {
        // The HTTP disk cache for images lives in the app cache directory and is capped at
        // Const.CACHE_MAX_SIZE bytes.
        val cache = Cache(context.getCacheDir(),
                Const.CACHE_MAX_SIZE)
        val client = okhttp3.OkHttpClient.Builder()
                .cache(cache)
                .build()
        val picasso = Picasso.Builder(context).downloader(OkHttp3Downloader(client)).build()
        picasso.setLoggingEnabled(true)
        try {
            // This throws IllegalStateException if a singleton already exists; the exception is
            // ignored and the existing instance is kept.
            Picasso.setSingletonInstance(picasso)
        } catch (e: IllegalStateException) {
        }
    }
}
