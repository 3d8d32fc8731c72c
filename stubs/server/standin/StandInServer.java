// Stand-in program for every server the app and its IM/RTC SDK talk to, on the loopback origins
// of servers.properties: IM cloud, NIM server API, platform API, update server (and RTC, below).
package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Paths;
import java.util.Properties;

public class StandInServer {
    public final ImCloud im;
    public final PlatformApi platform;
    public final RtcServers rtc;
    private final NimServerApi nim;
    private final UpdateServer update;

    private StandInServer(Properties p) throws Exception {
        im = new ImCloud(URI.create(p.getProperty("im.url")));
        rtc = RtcServers.start(p);
        new AvRooms(im, URI.create(p.getProperty("rewrite.roomserver.to")).getAuthority());

        nim = new NimServerApi(p.getProperty("rewrite.nim.to"), im);
        platform = new PlatformApi(p.getProperty("rewrite.platform.to"), p.getProperty("aes.key"), im);
        update = new UpdateServer(p.getProperty("rewrite.update.to"),
                Paths.get(p.getProperty("update.file", "stubs/server/update.properties")));
    }

    /** Starts every stand-in server named by p (servers.properties keys). */
    public static StandInServer start(Properties p) throws Exception {
        return new StandInServer(p);
    }

    public void stop() {
        update.stop();
        platform.stop();
        nim.stop();
        im.stop();
        rtc.stop();
    }

    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "src/main/assets/servers.properties")) {
            p.load(in);
        }
        start(p);
        System.out.println("stand-in servers up: " + p.getProperty("im.url"));
        Thread.currentThread().join();
    }
}
