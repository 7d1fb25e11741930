/*
 * Wraps a WebSocketRepository, forwarding connect and disconnect to it and turning notifications
 * into outgoing text. Each notification payload is a WebSockPayload holding the device id from
 * AppUtils.getPhoneState and the stored username. It is serialized to JSON with GsonSerializer,
 * Base64-encoded, and sent through sendMessage, which adds the "@siblings:" prefix.
 */
package websocket2

import app.keystore.GsonSerializer
import app.util.AppLogger
import app.util.AppPrefs
import app.util.AppUtils
import com.dordero.android.idriveonline.util.IDriveApplication

//Entry points for connect/disconnect and features in App.

class WebSocketController(private val repository: WebSocketRepository) {

    fun connect() = repository.connect()

    fun disconnect() = repository.disconnect()

    fun sendMessage(message: String) {
        repository.send("@siblings:$message")
    }

    /**
     * Nothing is sent when no username is stored. Otherwise only codes 1001, 1004, 1006 and 1008
     * are accepted, and any other code is logged and then thrown as a RuntimeException.
     */
    fun sendNotification(code: Int) {
        val username = AppPrefs.getPreferences().getString("idrivesync_username", "")!!
        val uid = AppUtils.getPhoneState(IDriveApplication.getInstance())

        if (username.isNotEmpty()){
            if (code == 1001
                || code == 1004
                || code == 1006
                || code == 1008
            ) { // Valid codes check
                val json = GsonSerializer.toJson(
                    WebSockPayload(
                        uid = uid, //PNS UID
                        topic = username, //PNS Topic
                        id = code.toString(), //Code
                        path = "" //Path
                    )
                )
                json.encodeBase64().let { sendMessage(it) }
            }
            else { //handled code in case of invalid code
                throw RuntimeException("Invalid PNS Code for notify: $code")
                    .also {
                    AppLogger.log(IDriveApplication.getInstance(), "Invalid PNS Code for notify: $code") }
            }

        }
    }

    /**
     * Unlike sendNotification, this sends even when the username is empty, and it always uses code
     * 1001 with the given path.
     */
    fun sendPathUpdate(filePath: String) {
        val username = AppPrefs.getPreferences().getString("idrivesync_username", "")!!
        val pnsuuid = AppUtils.getPhoneState(IDriveApplication.getInstance())

        val json = GsonSerializer.toJson(
            WebSockPayload(
                uid = pnsuuid,
                topic = username,
                id = "1001",
                path = filePath
            )
        )
        json.encodeBase64().let { sendMessage(it) }

    }
}
