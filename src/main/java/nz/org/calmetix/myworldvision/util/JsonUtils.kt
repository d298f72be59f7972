package nz.org.calmetix.myworldvision.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * The one Gson the API converters and the preferences share.
 */
object JsonUtils {

    val defaultGson: Gson = GsonBuilder().create()

    /**
     * Throws JsonSyntaxException on malformed JSON; gives null for empty text.
     */
    fun <T> getJsonObject(json: String, cls: Class<T>): T? = defaultGson.fromJson(json, cls)

    fun toJson(obj: Any?): String? = defaultGson.toJson(obj)
}
