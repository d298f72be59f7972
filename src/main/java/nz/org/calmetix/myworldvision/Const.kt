/*
 * Gathers the app's shared fixed values in one singleton `Const`: top-level defaults plus nested
 * objects grouping bundle keys, view identifiers, delays, password regexes, request codes, tab
 * indices, date patterns, broadcast actions, preference names and small enumerations. The objects
 * hold no state and need no setup; callers read the values directly, for example
 * `Const.Keys.KEY_TAG`. Every member is a `val` rather than a `const val`.
 */
package nz.org.calmetix.myworldvision

import java.util.Locale

object Const {

    /**
     * Evaluates to 104,857,600 (100 × 1024 × 1024); the `L` suffix makes the arithmetic run in
     * `Long`.
     */
    val CACHE_MAX_SIZE = 100L * 1024 * 1024
    val DEFAULT_COUNTRY = "NZL"
    /**
     * Pairs the English language with the NZ region, matching the three-letter country code `NZL`
     * and the `+64` dial code above.
     */
    val DEFAULT_LOCALE = Locale("en", "NZ")
    val DEFAULT_DIAL_CODE = "+64"
    /**
     * JPEG quality on the usual 0–100 scale, so uploads at 50 are compressed harder than the
     * default 95.
     */
    val DEFAULT_JPEG_QUALITY = 95
    val PLATFORM = "android"
    val MAX_PHOTO_WIDTH_HEIGHT = 1024
    val UPLOAD_JPEG_QUALITY = 50
    val UPLOAD_PROFILE = false
    val TAB_NAVIGATION = true

    object Keys {
        val KEY_TAG = "key_tag"
        val KEY_DATA = "key_data"
        val KEY_FACEBOOK = "key_facebook"
        val KEY_EMAIL = "key_email"
        val KEY_FIRST_NAME = "key_first_name"
        val KEY_LAST_NAME = "key_last_name"
        val KEY_NOTIFICATION = "key_notification"
        val KEY_TIMESTAMP = "key_timestamp"
        val KEY_TAB_ID = "key_tab_id"
        val KEY_LAST_VIEW = "key_last_view"
        val KEY_VIEW_ID = "key_view_id"
        val KEY_NEW_PAYMENT_METHOD_ID = "key_new_payment_method_id"
        val KEY_PAYMENT_METHOD_ID = "key_payment_method_id"
        val KEY_DEEP_LINK = "key_deep_link"
        val KEY_INTERESTS = "key_interests"
        val KEY_TEAM_ID = "key_team_id"
        val KEY_PROFILE_TYPE = "key_profile_type"
        val KEY_FUNDRAISE_TYPE = "key_fundraise_type"
        val KEY_SEARCH_TEAM_TYPE = "key_search_team_type"
        val KEY_FUNDRAISE_TEAM_TYPES = "key_fundraise_team_types"
        val KEY_FUNDRAISE_TEAM_DEFAULT_NAME = "key_fundraise_team_default_name"
        val KEY_TEAM = "key_team"
        val KEY_CAMPAIGN = "key_campaign"
    }

    object Views {
        val VIEW_ADDRESS_LOOKUP = "view_address_lookup"
        val VIEW_ADDRESS_DETAILS = "view_address_details"
        val VIEW_PERSONAL_DETAILS = "view_personal_details"
        val VIEW_SECURITY_DETAILS = "view_security_details"
        val VIEW_PREFERENCE_DETAILS = "view_preference_details"
        val VIEW_CHANGE_PASSWORD = "view_change_password"
        val VIEW_RESET_PASSWORD = "view_reset_password"
        val VIEW_PREFERENCES = "view_preferences"
        val VIEW_MYFUNDRAISING = "view_myfundraising"
        val VIEW_YOUR_GIVING = "view_your_giving"
        val VIEW_PAYMENT_METHODS = "view_payment_methods"
        val VIEW_ADD_PAYMENT_METHOD = "view_add_payment_method"
        val VIEW_CHANGE_PAYMENT_METHOD = "view_change_payment_method"
        val VIEW_NOTIFICATIONS = "view_notifications"
        val VIEW_TAX_RECEIPTS = "view_tax_receipts"
        val VIEW_TAX_RECEIPT_DETAILS = "view_tax_receipt_details"
        val VIEW_PLEDGES = "view_pledges"
        val VIEW_PLEDGE_DETAILS = "view_pledge_details"
        val VIEW_PAYMENT_METHOD_DETAILS = "view_payment_method_details"
        val VIEW_START_FUNDRAISING = "view_start_fundraising"
        val VIEW_TEAM_MANAGEMENT = "view_team_management"
        val VIEW_TEAM_CREATE = "view_team_create"
        val VIEW_TEAM_MANAGERS = "view_team_managers"
        val VIEW_FUNDRAISING_PROFILE_POST = "view_fundraising_profile_post"
    }

    /**
     * `LONG_DELAY` and `HALF_SECOND` hold the same value, so changing one does not change the
     * other.
     */
    object Timeouts {
        val NO_DELAY = 0L
        val SHORT_DELAY = 150L
        val MIDDLE_DELAY = 300L
        val LONG_DELAY = 500L
        val HALF_SECOND = 500L
        val ONE_SECOND = 1000L
    }

    object Patterns {
        /**
         * The lookaheads require at least one ASCII letter, at least one digit and no whitespace
         * from the start to the end, and `.{6,}` requires at least six characters: "abc123"
         * passes, but "abcdef" (no digit) and "abc 123" (contains a space) fail.
         */
        val PATTERN_PASSWORD_BASIC = "(?=.*[a-zA-Z])(?=.*\\d)(?=\\S+$).{6,}"
        /**
         * This is stricter than the basic pattern: it needs a lowercase letter, an uppercase
         * letter, a digit and one symbol from the listed set. "Abc12!" passes, while "abc12!"
         * fails because it has no capital letter.
         */
        val PATTERN_PASSWORD_STRONG = "(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*[`~!@#\\$%^&*\\-_=\\+,.\\?])(?=\\S+$).{6,}"
    }

    /**
     * The codes run consecutively from 4096 to 4110 with no repeats, so a result handler can tell
     * each request apart; a new code should keep them distinct.
     */
    object Requests {
        val REQ_ADD_PAYMENT_METHOD = 4096
        val REQ_ADDRESS_LOOKUP = 4097
        val REQ_SCAN_CREDIT_CARD = 4098
        val REQ_OPEN_GALLERY = 4099
        val REQ_TAKE_PICTURE = 4100
        val REQ_SET_PASSWORD = 4101
        val REQ_IMG_PICKER_PROFILE = 4102
        val REQ_IMG_PICKER_COVER = 4103
        val REQ_ADD_PROFILE_POST = 4104
        val REQ_SEARCH_TEAM = 4105
        val REQ_PROFILE_SETTING = 4106
        val REQ_PROFILE_OVERVIEW = 4107
        val REQ_TEAM_SETTING = 4108
        val REQ_TEAM_OVERVIEW = 4109
        val REQ_PERMISSION = 4110
    }

    /**
     * Indices 0–4 are consecutive, so they can index a five-entry tab list in this order.
     */
    object Tabs {
        val TAB_SUMMARY = 0
        val TAB_SUPPORT = 1
        val TAB_FUNDRAISING = 2
        val TAB_FINANCIAL = 3
        val TAB_PROFILE = 4
    }

    object PaymentTypes {
        val PAYMENT_TYPE_CREDIT = 0
        val PAYMENT_TYPE_DEBIT = 1
    }

    object DateFormat {
        val DATE_FORMAT_ISO8601 = "yyyy-MM-dd'T'HH:mm:ss.SSS"
        /**
         * In these patterns the quoted `'Z'` is a literal character, not a zone field, so a
         * formatter writes a plain "Z" whatever its time zone is.
         */
        val DATE_FORMAT_ZONE = "yyyy-MM-dd'T'HH:mm:ss'Z'"
        val DATE_FORMAT_SERVER = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        val DATE_FORMAT_SIMPLE = "dd/MM/yyyy"
        val DATE_FORMAT_DATE = "dd MMMM yyyy"
        val DATE_FORMAT_FULLDATE = "EEE d MMM yyyy 'at' h:mm a"
        val DATE_FORMAT_SERVER_SIMPLE = "yyyy-MM-dd"
    }

    object Actions {
        /**
         * Each action string starts with the package name, which keeps it distinct from actions
         * defined by other apps.
         */
        val ACTION_SELECT_TAB = "nz.org.calmetix.myworldvision.action.ACTION_SELECT_TAB"
        val ACTION_DEEP_LINK = "nz.org.calmetix.myworldvision.action.ACTION_DEEP_LINK"
        val ACTION_NOTIFICATION = "nz.org.calmetix.myworldvision.action.ACTION_NOTIFICATION"
    }

    object Preferences {
        val PREF_USER = "pref_user"
        val PREF_TOKEN = "pref_token"
        val PREF_NOTIFICATIONS = "pref_notifications"
        val PREF_ALLOW_NOTIFICATIONS = "pref_allow_notifications"
        val PREF_ALLOW_WIFI_WARNING = "pref_allow_wifi_warning"
        val PREF_DEVICE_TOKEN = "pref_device_token"
        val PREF_PROFILE_IMAGE = "pref_profile_image"
        val PREF_SUPPORT_FIRST_TIME = "pref_support_first_time"
    }

    object FundraiseProfileType {
        /**
         * These are capitalised words, not keys, so any string comparison against them must match
         * that case.
         */
        val INDIVIDUAL = "Individual"
        val TEAM = "Team"
    }

    object SearchTeamType {
        val FUNDRAISER = 0
        val ORGANISER = 1
        val OVERVIEW = 2
    }
}
