/*
 * Runs ConfigTask.load against a server whose answer each test sets, with a temporary folder as
 * cache directory, turning each callback into a string in a queue. load returns the first string
 * within 5 s, or null if none came. The servers start once for the class, and setUp gives the
 * engine a context and resets the served config to compat_id c1 with aec 1 before each test. The
 * tests cover download then cache, cache age refresh, device change, server errors, missing
 * settings and an unreadable cache file.
 */
package com.netease.nrtc.compat.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.netease.nrtc.compat.parser.ConfigParser;
import com.netease.nrtc.engine.impl.EngineConstants;
import com.netease.nrtc.engine.rawapi.RtcCompatCallback;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.RtcServers;
import standin.TestServers;

/** The compat config through CompatConfigLoader, ConfigDownloader and the notifiers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CompatConfigLoaderTest {
    private static RtcServers servers;
    private static String url;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * One queue serves all loads of a test; each load takes one event, so every load must produce
     * exactly one for the next to line up.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private CompatConfig config;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = RtcServers.start(TestServers.properties());
        url = TestServers.properties().getProperty("rtc.compat.url");
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    @Before
    public void setUp() {
        EngineConstants.context = RuntimeEnvironment.getApplication();
        servers.setCompatConfig("{\"default\":{\"compat_id\":\"c1\",\"aec\":1}}");
    }

    private String load(String url, String dir, ConfigParser parser, String device) throws Exception {
        // A new config per load means config.values always reflects the last load only.
        config = new CompatConfig("official", parser);
        ConfigTask.load(url, dir, config, device, new RtcCompatCallback() {
            public void onCached() {
                events.add("cached");
            }

            public void onDownload() {
                events.add("download");
            }

            public void onFailed(int code) {
                events.add("failed " + code);
            }

            public void onException(Throwable e) {
                events.add(e.getMessage());
            }
        });
        return events.poll(5, TimeUnit.SECONDS);
    }

    private String load(String device) throws Exception {
        return load(url, tmp.getRoot().getPath(), new ConfigParser(), device);
    }

    @Test
    public void downloadsOnceThenUsesTheCache() throws Exception {
        assertEquals("download", load("phone"));
        assertTrue(new File(tmp.getRoot(), "official_config").isFile());
        // The server now serves c2, but the second load is answered from the cache, so the values
        // stay c1 with aec 1.
        servers.setCompatConfig("{\"default\":{\"compat_id\":\"c2\"}}");
        assertEquals("cached", load("phone"));
        assertEquals("c1", config.values.get("compat_id"));
        assertEquals(1, config.values.get("aec"));
    }

    @Test
    public void unmodifiedAnswerRefreshesTheCacheAge() throws Exception {
        load("phone");
        File cache = new File(tmp.getRoot(), "official_config");
        // Two days are 2 × 86400000 ms; after the load the file must be more than a day newer than
        // that, showing its age was reset.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        assertTrue(cache.setLastModified(twoDaysAgo));
        assertEquals("cached", load("phone"));
        assertTrue(cache.lastModified() > twoDaysAgo + 86400000L);
    }

    @Test
    public void deviceChangeForcesARefresh() throws Exception {
        load("phone");
        servers.setCompatConfig("{\"default\":{\"compat_id\":\"c2\"}}");
        // The same device still uses the cache, a new device downloads c2, and that device then
        // uses the cache.
        assertEquals("cached", load("phone"));
        assertEquals("download", load("tablet"));
        assertEquals("cached", load("tablet"));
        assertEquals("c2", config.values.get("compat_id"));
    }

    @Test
    public void serverErrorsAreReported() throws Exception {
        // No config makes the server answer 404, reported through onFailed.
        servers.setCompatConfig(null);
        assertEquals("failed 404", load("phone"));
        servers.setCompatConfig("{}");
        // An empty object fails while writing the cache and leaves no cache file behind.
        assertEquals("prepare official config from server: flush error", load("phone"));
        assertFalse(new File(tmp.getRoot(), "official_config").exists());
        servers.setCompatConfig("[]");
        assertNotNull(load("phone"));
    }

    @Test
    public void missingSettingsAreExceptions() throws Exception {
        String dir = tmp.getRoot().getPath();
        // Each missing setting is reported as an exception message before any request.
        assertEquals("prepare official config error: no parser!", load(url, dir, null, "phone"));
        assertEquals("prepare official config error: url is blank!", load(" ", dir, new ConfigParser(), "phone"));
        assertEquals("prepare official config error: cache path is blank!", load(url, "", new ConfigParser(), "phone"));
    }

    @Test
    public void cacheWithForeignClassesIsDeleted() throws Exception {
        File cache = new File(tmp.getRoot(), "official_config");
        // The cache is written as an int, a quoted tag and a java.io.File object; with the server
        // answering 404 the load deletes it and leaves no values.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cache))) {
            out.writeInt(426);
            out.writeUTF("\"tag\"");
            out.writeObject(new File("elsewhere"));
        }
        servers.setCompatConfig(null);
        assertEquals("failed 404", load("phone"));
        assertFalse(cache.exists());
        assertTrue(config.values.isEmpty());

        // the server's own ETag in a cache that can't be read: the whole config comes again
        servers.setCompatConfig("{\"default\":{\"compat_id\":\"c1\"}}");
        load("phone");
        String etag;
        // The ETag the server gave is read from the cache and written back with a foreign object,
        // so a matching tag must not stop the full download.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(cache))) {
            in.readInt();
            etag = in.readUTF();
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cache))) {
            out.writeInt(426);
            out.writeUTF(etag);
            out.writeObject(new File("elsewhere"));
        }
        assertEquals("download", load("phone"));
    }
}
