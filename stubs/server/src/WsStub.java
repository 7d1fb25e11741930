// WsStub: the web socket end of the stand-in (the app's wss:// change-notice and subscribe paths). It listens on
// 127.0.0.2, where setup.sh's hosts file puts the web socket host (ws.local.example), on the server's port, takes
// the upgrade of any path and records the opening and each text message a client sends, with that path, in
// data/log/websocket.log (what the service relays to the account's other clients). It sends no message of its own.
import javax.net.ssl.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;

final class WsStub {
    static void start(SSLContext ssl, int port) {
        ServerSocket ss;
        try {
            ss = ssl.getServerSocketFactory().createServerSocket(port, 16, InetAddress.getByName("127.0.0.2"));
        } catch (IOException e) {
            System.out.println("no web socket end on 127.0.0.2:" + port + ": " + e); // the HTTPS calls are served all the same
            return;
        }
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket c = ss.accept();
                    new Thread(() -> serve(c)).start();
                } catch (IOException e) { return; }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static void serve(Socket c) {
        try (c) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            String path = null, key = null;
            for (String l = line(in); !l.isEmpty(); l = line(in)) {
                if (path == null) path = l.split(" ")[1];
                else if (l.toLowerCase(Locale.ROOT).startsWith("sec-websocket-key:")) key = l.substring(18).trim();
            }
            if (key == null) return;
            byte[] sha = MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + Base64.getEncoder().encodeToString(sha) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Store.append(Store.root.resolve("log").resolve("websocket.log"), new Date() + "\t" + path + "\topen");
            while (true) {
                int b0 = in.read(), b1 = in.read();
                if (b0 < 0 || b1 < 0) return;
                long n = b1 & 0x7f;
                if (n == 126) n = (in.read() << 8) | in.read();
                else if (n == 127) { n = 0; for (int i = 0; i < 8; i++) n = (n << 8) | in.read(); }
                byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : new byte[4];
                byte[] data = in.readNBytes((int) n);
                for (int i = 0; i < data.length; i++) data[i] ^= mask[i % 4];
                int op = b0 & 0x0f;
                if (op == 8) { out.write(new byte[]{(byte) 0x88, 0}); out.flush(); return; } // close
                if (op == 9) { out.write(new byte[]{(byte) 0x8a, (byte) data.length}); out.write(data); out.flush(); } // ping: pong
                if (op == 1) Store.append(Store.root.resolve("log").resolve("websocket.log"),
                        new Date() + "\t" + path + "\t" + new String(data, StandardCharsets.UTF_8));
            }
        } catch (Exception e) { /* the client went away */ }
    }

    static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int ch = in.read(); ch >= 0 && ch != '\n'; ch = in.read()) if (ch != '\r') b.append((char) ch);
        return b.toString();
    }
}
