/*
 * Loads servers.properties from the main assets, with the path taken relative to the working
 * directory the tests run in.
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** servers.properties as the tests' stand-in servers read it. */
public final class TestServers {
    private TestServers() {
    }

    /**
     * A new Properties object is loaded on each call; an IOException is thrown if the file cannot
     * be opened or read.
     */
    public static Properties properties() throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("src/main/assets/servers.properties")) {
            p.load(in);
        }
        return p;
    }
}
