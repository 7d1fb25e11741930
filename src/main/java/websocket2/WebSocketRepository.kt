package websocket2

interface WebSocketRepository {
    fun connect()

    fun disconnect()

    fun send(message: String)
}
