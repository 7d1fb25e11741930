/*
 * Gson body for notification messages, each field serialized under the key named in its
 * annotation.
 */
package websocket2

import com.google.gson.annotations.SerializedName

data class WebSockPayload(
    @SerializedName("UID")
    var uid: String? = null,
    @SerializedName("TOPIC")
    var topic: String? = null, //USERNAME
    @SerializedName("Id")
    var id: String? = null,
    @SerializedName("Path")
    var path: String? = null
)
