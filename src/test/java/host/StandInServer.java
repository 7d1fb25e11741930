package host;

import java.net.InetSocketAddress;
import java.net.Socket;

/** Host part: brings up stubs/server on this machine (port 443) once for the test JVM. */
public final class StandInServer {
    private StandInServer() {
    }

    public static synchronized void start() throws Exception {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 443), 300);
            return; // already up
        } catch (java.io.IOException notYet) {
            // start it below
        }
        Process p = new ProcessBuilder("bash", "stubs/server/start.sh").inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("stubs/server/start.sh failed");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                new ProcessBuilder("bash", "stubs/server/start.sh", "stop").start().waitFor();
            } catch (Exception ignored) {
            }
        }));
    }
}
