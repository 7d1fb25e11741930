/*
 * Keeps one OkHttp WebSocket open to a sync server and pushes its text frames into a buffered
 * channel. connect builds the URL on an IO coroutine from the stored server name and the Base64 of
 * the stored username, then parks the new socket in pendingSocket. Only when that same socket
 * opens does it become the active webSocket, closing any previous one. A loop then sends a fixed
 * frame every 50 seconds. disconnect closes both sockets and stops the loop, and failures are
 * pushed into the channel as text prefixed with "Error:".
 */
package websocket2

import app.util.AppPrefs
import com.dordero.android.idriveonline.util.IDriveApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class CloudDriveWebSocketRepository : WebSocketRepository {

    private var webSocket: WebSocket? = null
    private var connectJob : Job? = null
    private var pendingSocket: WebSocket? = null
    /**
     * Incoming frames and failure texts land here. trySend never suspends the OkHttp callback
     * thread, so when the buffer is full the item is dropped.
     */
    private val messageChannel = Channel<String>(Channel.BUFFERED)
    private val httpClient = OkHttpClient()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val collectScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val application = IDriveApplication.getInstance()

    override fun send(message: String) { webSocket?.send(message) }

    override fun disconnect() {
        webSocket?.close(1000, "User closed") //NORMAL_CLOSURE
        webSocket = null
        pendingSocket?.close(1000, "User closed")
        pendingSocket = null
        connectJob?.cancel()
    }

    override fun connect() {
        scope.launch { // async coroutine
            val prefs = AppPrefs.getPreferences()
            val username = prefs.getString("username", "")
            val serverName = prefs.getString("syncWebSocketServerName", "")

            val url = "wss://$serverName/idrivesyncmsg/${username?.encodeBase64()}/"

            val request = Request.Builder().url(url).build()

            pendingSocket = httpClient.newWebSocket(request, object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    messageChannel.trySend(text)
                }

                override fun onClosing( webSocket: WebSocket, code: Int, reason: String) {
                    super.onClosing(webSocket, code, reason)
                }

                override fun onClosed( webSocket: WebSocket, code: Int, reason: String) {
                    super.onClosed(webSocket, code, reason)
                }

                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // A socket that opens after a newer connect call, or after disconnect cleared
                    // pendingSocket, is stale, so it is closed instead of adopted.
                    if (pendingSocket !== webSocket) {
                        webSocket.close(1000, "User closed")
                        return
                    }
                    this@CloudDriveWebSocketRepository.webSocket?.close(1000, "User closed")
                    this@CloudDriveWebSocketRepository.webSocket = webSocket

                    // Cancelling the previous loop stops an older socket's periodic send from
                    // continuing alongside the new one.
                    connectJob?.cancel()
                    connectJob = collectScope.launch{
                        while (isActive) {
                            this@CloudDriveWebSocketRepository.webSocket = webSocket
                            delay(50000)
                            webSocket.send("cGluZw==  dsadasd")
                        }
                    }

                    super.onOpen(webSocket, response)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    messageChannel.trySend("Error: ${t.message}") //Broadcast error
                    // Only a failure of the active socket clears it; failures of stale or pending
                    // sockets leave the current connection in place.
                    if (this@CloudDriveWebSocketRepository.webSocket === webSocket) {
                        connectJob?.cancel()
                        this@CloudDriveWebSocketRepository.webSocket = null
                    }
                }

            })

        }
    }
}
