package host;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Host part: brings up the local Wi-Fi drive's stand-in (stubs/samba, Debian's Samba) on this machine
 * once for the test JVM. Its share "drive" is signed in to as "admin" with {@link #PASSWORD}.
 */
public final class StandInDrive {
    public static final String PASSWORD = "drive-pass";

    private StandInDrive() {
    }

    public static synchronized void start() throws Exception {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 445), 300);
            return; // already up
        } catch (java.io.IOException notYet) {
            // start it below
        }
        Process p = new ProcessBuilder("bash", "stubs/samba/start.sh").inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("stubs/samba/start.sh failed");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                new ProcessBuilder("bash", "stubs/samba/start.sh", "stop").start().waitFor();
            } catch (Exception ignored) {
            }
        }));
    }
}
