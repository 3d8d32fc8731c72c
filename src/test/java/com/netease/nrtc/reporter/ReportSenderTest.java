package com.netease.nrtc.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.fastjson.JSONObject;
import com.netease.nrtc.compat.CompatInfo;
import com.netease.nrtc.compat.EngineHolder;
import com.netease.nrtc.compat.config.CompatConfig;
import com.netease.nrtc.engine.impl.EngineConstants;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;
import com.netease.nrtc.monitor.statistics.DeviceStatsWriter;
import com.netease.nrtc.monitor.statistics.metric.AudioVideoStatsSetters;
import com.netease.nrtc.monitor.statistics.metric.StatsSetters;
import com.netease.nrtc.net.net_config;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.RtcServers;
import standin.TestServers;

/** The quality, timeout and apm report through ReportSender, and DeviceStatsWriter. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReportSenderTest {
    /**
     * Shared by all tests; reports() keeps growing across tests, so each test compares against the
     * count taken before it acts.
     */
    private static RtcServers servers;
    private Application app;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = RtcServers.start(TestServers.properties());
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // appContext, appKey and the compat info are static, so they are set again before every
        // test; one test clears the compat info.
        EngineConstants.appContext = app;
        EngineConstants.appKey = "key1";
        CompatConfig config = new CompatConfig("official", null);
        // compat_id "c1" is expected to surface both as common.compatID and as the top-level
        // device_id.
        config.values.put("compat_id", "c1");
        EngineHolder.setCompatInfo(new CompatInfo(config));
    }

    /**
     * Polls every 100 ms, for up to 50 rounds or 5 s, until the report count exceeds before, then
     * returns the newest report. If none arrives in time, it returns the latest older report.
     */
    private JSONObject nextReport(int before) throws InterruptedException {
        for (int i = 0; i < 50 && servers.reports().size() == before; i++) {
            Thread.sleep(100);
        }
        List<JSONObject> reports = servers.reports();
        return reports.get(reports.size() - 1);
    }

    @Test
    public void detectResultsSendTheReportWithEverySection() throws Exception {
        Map<String, Object> tx = new HashMap<>();
        // The setters write into tx, and the report is expected to show them under the keys "rtt"
        // and "ld".
        StatsSetters.create(AudioVideoStatsSetters.class, tx).setTxRtt(30).lostDistribution(new int[]{1, 2});
        // From the asserts, the first argument comes out as the report's cid and the second as its
        // uid.
        QualityReportSection quality = new QualityReportSection(42, 7);
        quality.mainStats = new RTCStats("tx", tx);
        quality.rxStats.add(new RTCStats("rx", new HashMap<>()));
        ApmReportSection apm = new ApmReportSection();
        apm.apmStats.echo_volume = 5;
        ReportSender sender = new ReportSender().addSection(quality).addSection(apm);

        RtcConfig config = new RtcConfig();
        config.detect = Arrays.asList("d1", "d2");
        net_config net = new net_config();
        net.turnip.addAll(Arrays.asList("a:1", "b:2"));
        // The timeout section gets the config's two detect addresses and the net config's TURN
        // addresses, which appear joined as "a:1,b:2".
        DetectResultHandler handler = new DetectResultHandler(sender, new TimeoutReportSection(config, net, ""), app);
        RtcNetDetectResult result = new RtcNetDetectResult();
        result.address = "d1";
        int before = servers.reports().size();
        // A 200 result is expected to send nothing, which the unchanged count after 500 ms checks.
        handler.onDetectResult(200, result);
        Thread.sleep(500);
        assertEquals(before, servers.reports().size());
        // A 408 with no result object triggers the send; the detect result recorded earlier for d1
        // is expected in detectres.
        handler.onDetectResult(408, null);

        JSONObject report = nextReport(before);
        assertEquals("key1", report.getJSONObject("common").getString("appkey"));
        assertEquals("c1", report.getJSONObject("common").getString("compatID"));
        JSONObject q = report.getJSONObject("quality");
        assertEquals(42, q.getIntValue("cid"));
        assertEquals(30, q.getJSONObject("tx").getIntValue("rtt"));
        assertEquals("[1,2]", q.getJSONObject("tx").getJSONArray("ld").toJSONString());
        assertEquals(1, q.getJSONArray("rx").size());
        assertEquals("a:1,b:2", report.getJSONObject("timeout").getString("turnaddrs"));
        assertEquals("d1", report.getJSONObject("timeout").getJSONArray("detectres").getJSONObject(0).getString("addr"));
        // The apm section's fields are written at the top level of the report rather than under
        // their own key.
        assertEquals(5, report.getIntValue("echo_volume"));
        assertEquals("c1", report.getString("device_id"));
    }

    @Test
    public void withoutCompatInfoNoDeviceFieldsAreSent() throws Exception {
        // Without compat info, the common part is expected to be empty and device_id absent.
        EngineHolder.setCompatInfo(null);
        int before = servers.reports().size();
        new ReportSender().send(app, new ApmReportSection(), new QualityReportSection(1, 2));
        JSONObject report = nextReport(before);
        assertTrue(report.getJSONObject("common").isEmpty());
        assertFalse(report.containsKey("device_id"));
        assertEquals(2, report.getJSONObject("quality").getIntValue("uid"));
    }

    @Test
    public void deviceStatsWriterLowerCasesTheNetworkName() throws Exception {
        org.json.JSONObject root = new org.json.JSONObject();
        new DeviceStatsWriter("key1").appendTo(root);
        // Passes only if the "net" value is already lower case when written.
        assertEquals(root.getString("net").toLowerCase(), root.getString("net"));
    }
}
