package nz.org.calmetix.myworldvision.util

import com.auth0.android.jwt.DecodeException
import com.auth0.android.jwt.JWT
import com.google.gson.JsonSyntaxException
import java.util.Date
import nz.org.calmetix.myworldvision.AppApplication
import nz.org.calmetix.myworldvision.Const
import nz.org.calmetix.myworldvision.model.Token
import nz.org.calmetix.myworldvision.model.User

/**
 * Preference utility class.
 */
object PrefUtils {
    //--------------------------------------------------------------------------------------------
    // Custom methods
    //--------------------------------------------------------------------------------------------
    private fun getSharedPreferences() = AppApplication.sharedPreferences

    /**
     * Whether define the key in SharedPreferences or not.
     *
     * @param key The name of the preference to check.
     * @return True if have the preference value.
     */
    fun hasPreferences(key: String): Boolean {
        // True for any stored type under the key, not only the type a later getter expects.
        return getSharedPreferences().contains(key)
    }

    /**
     * Removes the preference entry.
     *
     * @param key The name of the preference to remove.
     */
    fun removePreferences(key: String) {
        // apply() changes the in-memory value at once and writes to disk in the background.
        getSharedPreferences().edit().remove(key).apply()
    }

    /**
     * Resets all of the preferences.
     */
    fun resetPreferences() {
        // Clears every key, including token, user and device token. The support-first-time flag
        // goes back to its default of true.
        getSharedPreferences().edit().clear().apply()
    }

    /**
     * Retrieve a boolean value from the preferences.
     *
     * @param key      The name of the preference to retrieve.
     * @param defValue Value to return if this preference does not exist.
     * @return Returns the preference value if it exists, or defValue.
     */
    fun getBooleanPreferences(key: String, defValue: Boolean): Boolean {
        return getSharedPreferences().getBoolean(key, defValue)
    }

    /**
     * Retrieve a integer value from the preferences.
     *
     * @param key      The name of the preference to retrieve.
     * @param defValue Value to return if this preference does not exist.
     * @return Returns the preference value if it exists, or defValue.
     */
    fun getIntPreferences(key: String, defValue: Int): Int {
        return getSharedPreferences().getInt(key, defValue)
    }

    /**
     * Retrieve a long value from the preferences.
     *
     * @param key      The name of the preference to retrieve.
     * @param defValue Value to return if this preference does not exist.
     * @return Returns the preference value if it exists, or defValue.
     */
    fun getLongPreferences(key: String, defValue: Long): Long {
        return getSharedPreferences().getLong(key, defValue)
    }

    /**
     * Retrieve a String value from the preferences.
     *
     * @param key      The name of the preference to retrieve.
     * @param defValue Value to return if this preference does not exist.
     * @return Returns the preference value if it exists, or defValue.
     */
    fun getStringPreferences(key: String, defValue: String?): String? {
        return getSharedPreferences().getString(key, defValue)
    }

    /**
     * Retrieve a JSON value from the preferences.
     *
     * @param key The name of the preference to retrieve.
     * @param cls Class of type T
     * @return The preference value if it exists, or null.
     */
    fun <T : Any> getJsonPreferences(key: String, cls: Class<T>): T? {
        // To force catch JsonSyntaxException error
        return try {
            // If the stored value is not a String, SharedPreferences throws ClassCastException,
            // which is not caught here.
            val value = getSharedPreferences().getString(key, null)
            // Returns null when the key is absent or when the JSON is malformed.
            if (value != null) JsonUtils.getJsonObject(value, cls) else null
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Set a boolean value from the preferences.
     *
     * @param key   The name of the preference to save.
     * @param value The new value for the preference.
     */
    fun putPreferences(key: String, value: Boolean?) {
        val editor = getSharedPreferences().edit()
        // A null value removes the key instead of storing null. The Int, Long and String overloads
        // below do the same.
        if (value != null) {
            editor.putBoolean(key, value)
        } else {
            editor.remove(key)
        }
        editor.apply()
    }

    /**
     * Set a integer value from the preferences.
     *
     * @param key   The name of the preference to save.
     * @param value The new value for the preference.
     */
    fun putPreferences(key: String, value: Int?) {
        val editor = getSharedPreferences().edit()
        if (value != null) {
            editor.putInt(key, value)
        } else {
            editor.remove(key)
        }
        editor.apply()
    }

    /**
     * Set a long value from the preferences.
     *
     * @param key   The name of the preference to save.
     * @param value The new value for the preference.
     */
    fun putPreferences(key: String, value: Long?) {
        val editor = getSharedPreferences().edit()
        if (value != null) {
            editor.putLong(key, value)
        } else {
            editor.remove(key)
        }
        editor.apply()
    }

    /**
     * Set a String value from the preferences.
     *
     * @param key   The name of the preference to save.
     * @param value The new value for the preference.
     */
    fun putPreferences(key: String, value: String?) {
        val editor = getSharedPreferences().edit()
        if (value != null) {
            editor.putString(key, value)
        } else {
            editor.remove(key)
        }
        editor.apply()
    }

    /**
     * Set a JSON value from the preferences.
     *
     * @param key The name of the preference to save.
     * @param obj Objects
     */
    fun putPreferences(key: String, obj: Any?) {
        // Kotlin picks the most specific overload, so this one only receives types with no
        // dedicated overload, such as Token and User.
        val editor = getSharedPreferences().edit()
        if (obj != null) {
            val value = JsonUtils.toJson(obj)
            // If toJson gives null, nothing is written and any earlier value under the key stays.
            if (value != null) editor.putString(key, value)
        } else {
            editor.remove(key)
        }
        editor.apply()
    }

    //--------------------------------------------------------------------------------------------
    // Preference methods
    //--------------------------------------------------------------------------------------------
    /**
     * Token and User information are available or not.
     *
     * @return Returns whether Token and User information exists.
     */
    fun isAuthenticated(): Boolean {
        // Both must be present and parse. Token expiry is not checked here.
        return getToken() is Token && getUser() is User
    }

    /**
     * False until something stores true under this key.
     */
    fun isAllowWifiWarning() = getBooleanPreferences(Const.Preferences.PREF_ALLOW_WIFI_WARNING, false)

    /**
     * True until setSupportFirstTime stores false.
     */
    val isSupportFirstTime get() = getBooleanPreferences(Const.Preferences.PREF_SUPPORT_FIRST_TIME, true)
    fun setSupportFirstTime() {
        putPreferences(Const.Preferences.PREF_SUPPORT_FIRST_TIME, false)
    }

    /**
     * Load the device notification token.
     *
     * @return Returns the device token string.
     */
    fun getDeviceToken(): String? {
        return getStringPreferences(Const.Preferences.PREF_DEVICE_TOKEN, null)
    }

    /**
     * Save device notification token.
     *
     * @param deviceToken The device token string. If this parameter is null, it will remove the existing string.
     */
    fun saveDeviceToken(deviceToken: String?) {
        putPreferences(Const.Preferences.PREF_DEVICE_TOKEN, deviceToken)
    }

    /**
     * Load token information.
     *
     * @return Returns token information.
     */
    fun getToken(): Token? {
        return getJsonPreferences(Const.Preferences.PREF_TOKEN, Token::class.java)
    }

    /**
     * Save token information.
     *
     * @param token Token information.
     */
    fun saveToken(token: Token?) {
        // Calculate the expiry time (using expires_in).
        if (token != null) {
            // The passed token is changed in place. expires becomes the millisecond time of
            // DateUtils.plusSeconds(now, expiresIn), measured from when it is saved, not when it
            // was issued.
            token.expires = DateUtils.plusSeconds(Date(), token.expiresIn).time
        }
        putPreferences(Const.Preferences.PREF_TOKEN, token)
    }

    /**
     * Load user information.
     *
     * @return Returns user information.
     */
    fun getUser(): User? {
        return getJsonPreferences(Const.Preferences.PREF_USER, User::class.java)
    }

    /**
     * Save user information.
     *
     * @param user User information.
     */
    fun saveUser(user: User?) {
        putPreferences(Const.Preferences.PREF_USER, user)
    }

    /**
     * Load profile image URL.
     *
     * @return Returns the url string.
     */
    fun getProfileImage(): String? {
        return getStringPreferences(Const.Preferences.PREF_PROFILE_IMAGE, null)
    }

    /**
     * Save the profile image URL.
     *
     * @param profilePhotoUrl The url String. If this parameter is null, it will remove the existing string.
     */
    fun saveProfileImage(profilePhotoUrl: String?) {
        putPreferences(Const.Preferences.PREF_PROFILE_IMAGE, profilePhotoUrl)
    }

    /**
     * Load primary supporter ID.
     *
     * @return Returns the primary supporter ID taken from the access token.
     */
    fun getSupporterId(): String? {
        return try {
            // Null when no token is stored or the access token fails to decode. A null accessToken
            // throws a NullPointerException from !!, which is not caught.
            getToken()?.let { JWT(it.accessToken!!).getClaim("primarySupporterId").asString() }
        } catch (e: DecodeException) {
            e.printStackTrace()
            null
        }
    }
}
