/*
 * Logs alice in through the Launcher and opens the Mine tab before each test, then checks two
 * screens reached from there. The preview test reads AVChatAction's camera through reflection and
 * checks, through Robolectric's camera shadows, which camera id is open, previewing or released.
 * The upload test matches the log text the server recorded against KLog's file, then stops the
 * server and checks the failure toast.
 */
package com.misavel.mobile_meeting.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.misavel.mobile_meeting.Launcher;
import com.misavel.mobile_meeting.nim.action.AVChatAction;
import com.misavel.mobile_meeting.utils.LogUtil.KLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.StandInServer;
import standin.TestServers;

/** The local preview and the log upload, opened from the Mine tab. */
@RunWith(RobolectricTestRunner.class)
public class MineScreensTest {
    private StandInServer server;
    private final Launcher phone = new Launcher();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(TestServers.properties());
        phone.start();
        for (String c : new String[]{"page splash_view_page 3", "allow", "wait 3", "type et_login_input alice",
                "click btn_login", "wait 4", "click rb_mine"}) {
            phone.run(c);
        }
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** The camera that the app's capturer (Camera1Capturer) holds open. */
    private static Camera camera() {
        // Reads AVChatAction's private cameraCapturer field, then that object's camera field;
        // renaming either field breaks this lookup.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(AVChatAction.getInstance(), "cameraCapturer"), "camera");
    }

    @Test
    public void previewRunsFrontCameraUntilClosed() {
        assertTrue(phone.run("click bt_local_preview").contains("opened LocalPreviewActivity"));
        phone.run("wait 1");
        Camera front = camera();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId()); // the Launcher's front camera
        assertTrue(shadowOf(front).isPreviewing());

        // Switching must release the front camera and open id 0 in its place, so both the old and
        // the new object are checked.
        phone.run("click bt_preview_switch_camera");
        phone.run("wait 1");
        Camera back = camera();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(front).isReleased() && shadowOf(back).isPreviewing());

        assertTrue(phone.run("click preview_back_frame").contains("closed LocalPreviewActivity"));
        // Closing the screen must release whichever camera is open at that point.
        assertTrue(shadowOf(back).isReleased());
    }

    @Test
    public void logUploadSendsWhatKLogWrote() throws Exception {
        assertTrue(phone.run("click mine_log_right_frame").contains("opened LogUploadActivity"));
        phone.run("click bt_log_upload");
        // The wait output is joined to the screen dump so the assertion can see what was printed
        // during the wait as well.
        String s = phone.run("wait 1") + phone.run("screen");
        assertTrue(s, s.contains("tv_upload_result  TextView  shown  \"日志上传成功\""));
        // Takes the first server record starting with "uploadLog "; get() throws if the upload
        // never reached the server.
        String record = server.platform.records().stream().filter(r -> r.startsWith("uploadLog ")).findFirst().get();
        JSONObject sent = JSON.parseObject(record.substring("uploadLog ".length()));
        assertEquals("alice", sent.getString("accid"));
        // KLog writes the activity's onCreate line, so its presence shows the upload carried the
        // app's own log.
        assertTrue(sent.getString("log").contains("/LogUploadActivity: onCreate"));
        String file = new String(Files.readAllBytes(KLog.getLogFile().toPath()), StandardCharsets.UTF_8);
        // The file may keep growing after the upload, so only a prefix match is required.
        assertTrue(file.startsWith(sent.getString("log")));

        server.stop();
        // Cleared so tearDown does not stop the server a second time.
        server = null;
        phone.run("click bt_log_upload");
        s = phone.run("wait 1") + phone.run("screen");
        // With the server stopped, the same button must show the network failure toast instead of
        // the success text.
        assertTrue(s, s.contains("toast: 日志上传失败，请检查网络"));
    }
}
