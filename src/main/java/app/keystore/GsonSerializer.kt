/*
 * Serializes any object to JSON, writing null fields as explicit nulls.
 */
package app.keystore

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonSerializer {
    private val gson: Gson = GsonBuilder().serializeNulls().create()

    fun toJson(data: Any): String = gson.toJson(data)
}
