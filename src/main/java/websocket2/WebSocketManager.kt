/*
 * Lazily creates one shared repository and one controller wrapping it. connect and disconnect are
 * JvmStatic, so Java callers reach them without INSTANCE.
 */
package websocket2

object WebSocketManager {

    private val repositoryLazy = lazy {
       CloudDriveWebSocketRepository()
    }

    private val controllerLazy = lazy {
        WebSocketController(getRepository())
    }

    fun getRepository(): WebSocketRepository = repositoryLazy.value
    fun getController() = controllerLazy.value

    @JvmStatic
    fun connect() = getController().connect()
    @JvmStatic
    fun disconnect() = getController().disconnect()

}
