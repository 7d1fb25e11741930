package websocket;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.client.WebSocketClient;

import org.java_websocket.handshake.ServerHandshake;

import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.AppUtils;

/**
 * All state is static, so the process holds at most one client, one timer and one listener at a
 * time.
 */
public class WebSocketConnection {
    private static WebSocketClient client;
    private static Timer keepAliveTimer;
    /**
     * Set true before the connection attempt finishes, so it can read true while isConnected is
     * false. Sends are gated by isConnected, not by this flag.
     */
    public static boolean connected;
    private static SharedPreferences prefs;
    static MessageListener messageListener;

    public interface MessageListener {
        void onMessageReceived(String message);
    }

    public static void close(Context context) {
        try {
            // Nothing is reset unless isConnected is true. 1000 is the WebSocket normal-closure
            // status code.
            if (isConnected(context)) {
                client.close(1000, null);
                client = null;
                keepAliveTimer.cancel();
                connected = false;
                AppLogger.appendLog(context, ">>>>>> WebSocketConnection closeWebSocketConnection() called <<<<<<");
            }
        } catch (Exception e) {
            AppLogger.appendLog(context, ">>>>>> Exception in WebSocketConnection -> closeWebSocketConnection() <<<<<< :: " + AppUtils.stackTraceToString(e));
        }
    }

    public static void connect(final Context context, final MessageListener listener) {
        try {
            prefs = AppPrefs.getPreferences();
            String wsServer = prefs.getString("webSocketServerName", "");
            String userId = prefs.getString("username", "");

            connected = true;
            messageListener = listener;
            // Base64.DEFAULT ends with a newline, which trim removes. For example, "ab" encodes to
            // "YWI=\n" and becomes "YWI=". getBytes uses the platform default charset.
            String connStr = "wss://" + wsServer + "/ws/evssubscribe/" + Base64.encodeToString(userId.getBytes(), Base64.DEFAULT).trim() + "/?st=SERVICE_TOKEN_PLACEHOLDER";
            URI uri = new URI(connStr);

            client = new WebSocketClient(uri) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    connected = true;
                    Log.d("WebSocketConnection", ">>>>>> WebSocketConnection -> onOpen() called <<<<<<");
                    AppLogger.appendLog(context, ">>>>>> WebSocketConnection -> onOpen() called <<<<<<");
                    if (isConnected(context)) {
                        startKeepAlive(context);
                    }
                }

                @Override
                public void onMessage(String message) {
                    prefs = AppPrefs.getPreferences();
                    String previousClientID = prefs.getString("previousWebSocketClientID", "");
                    String currentClientID = prefs.getString("webSocketClientID", "");
                    // A message reaches the listener only if no previous client id is stored or it
                    // equals the current one. Otherwise it is dropped silently.
                    if (previousClientID.isEmpty() || previousClientID.equals(currentClientID)) {
                        listener.onMessageReceived(message);
                    }
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    connected = false;
                    AppLogger.appendLog(context, ">>>>>> WebSocketConnection -> onClose() called <<<<<<");
                    Log.d("WebSocketConnection", ">>>>>> WebSocketConnection -> onClose() called <<<<<<");
                }

                @Override
                public void onError(Exception excptn) {
                    connected = false;
                    AppLogger.appendLog(context, ">>>>>> WebSocketConnection -> onError() called <<<<<< Exception is :: " + AppUtils.stackTraceToString(excptn));
                    Log.d("WebSocketConnection", ">>>>>> WebSocketConnection -> onError() called <<<<<<");
                }
            };
            client.addHeader("Origin", "https://www.backup-service.example");
            client.connect();
        } catch (Exception e) {
            AppLogger.appendLog(context, ">>>>>> Exception in WebSocketConnection -> connectToWebSocket() <<<<<< :: " + AppUtils.stackTraceToString(e));
            connected = false;
        }
    }

    public static boolean isConnected(Context context) {
        return (client != null && client.isOpen());
    }

    public static void sendMessage2(Context context) {
        try {
            if (isConnected(context)) {
                client.send("Upload is running");
            }
        } catch (Exception e) {
            AppLogger.appendLog(context, ">>>>>> Exception in WebSocketConnection -> sendMessage() called <<<<<< :: " + AppUtils.stackTraceToString(e));
        }
    }

    /**
     * The first send runs immediately (delay 0), then every 50000 ms on the Timer's own thread.
     * Each tick checks isConnected, but the timer runs until close cancels it.
     */
    private static void startKeepAlive(final Context context) {
        try {
            // Sending message every 50 seconds to keep the connection alive
            keepAliveTimer = new Timer();
            keepAliveTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendMessage2(context);
                }
            }, 0, 50000);
        } catch (Exception e) {
            AppLogger.appendLog(context, ">>>>>> Exception in WebSocketConnection -> sendMessageToServerToKeepConnectionActive() <<<<<< :: " + AppUtils.stackTraceToString(e));
        }
    }
}
