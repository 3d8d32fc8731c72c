/*
 * Follows the splash screen's update check against the server, whose answer launch writes to a
 * temporary properties file. The tests check that the app reaches Login when it is up to date,
 * when the answer is unreadable, and when the update address is rewritten. For a newer version,
 * they check that the app downloads and installs. download plays DownloadManager's part: it copies
 * the file the app asked for, marks a request finished and sends the completion broadcast. The
 * package manager shadow decides the archive's signature and whether installs may be requested.
 */
package com.misavel.mobile_meeting.ui.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.misavel.mobile_meeting.Launcher;
import com.misavel.mobile_meeting.utils.PreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import standin.StandInServer;
import standin.TestServers;

/** The guide, the update check, the download and its install. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private StandInServer server;
    private final Launcher phone = new Launcher();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used to grant install permission and to set the package and archive signatures.
     */
    private final ShadowPackageManager pm = shadowOf(app.getPackageManager());

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Starts the servers offering versionId and the app (on its first launch: through the guide)
     * up to the update check.
     */
    private void launch(String versionId, boolean first) throws Exception {
        // The file offers versionInfo 2.0 with the given versionId and an apk name; the server
        // reads it through update.file.
        Path data = Files.createTempFile("update", ".properties");
        data.toFile().deleteOnExit();
        Files.write(data, ("versionInfo=2.0\nversionId=" + versionId + "\napk=m.apk\n").getBytes());
        Properties p = TestServers.properties();
        p.setProperty("update.file", data.toString());
        server = StandInServer.start(p);
        if (!first) {
            // Marks this as a later launch, which skips the guide.
            PreferencesUtil.getInstance().putSharedPreference("isFistLauncher", false);
        }
        String start = phone.start();
        // A first launch shows four guide pages, and a later one shows a single page.
        assertTrue(phone.run("screen").contains(first ? "page 0 of 4" : "page 0 of 1"));
        // On a later launch permissions are asked at once. On a first launch they are asked only
        // at the guide's last page, which is checked next.
        assertTrue(first != start.contains("asks for permissions"));
        if (first) {
            assertTrue(phone.run("page splash_view_page 3").contains("asks for permissions"));
        }
        // Granting permissions starts the update check.
        phone.run("allow");
    }

    @Test
    public void upToDateGoesToLoginAfterTheGuide() throws Exception {
        launch("1", true);
        // The update check starts with "allow", which moves the app's clock 0.64 s: 0.3 s later the
        // splash still waits out its 1 s, however soon the answer came.
        assertTrue(phone.look("wait 0.3").contains("activity: SplashActivity"));
        assertTrue(phone.run("wait 2").contains("opened LoginActivity"));
    }

    @Test
    public void laterLaunchWithBrokenAnswerGoesToLogin() throws Exception {
        // A versionId that is not a number still ends at Login.
        launch("x", false);
        assertTrue(phone.run("wait 3").contains("opened LoginActivity"));
    }

    @Test
    public void unreachableUpdateServerGoesToLogin() throws Exception {
        Properties p = TestServers.properties();
        // Points the update address at local port 18499. toLogin itself asserts that Login opens
        // within 2 s of allowing.
        p.setProperty("rewrite.update.to", "http://127.0.0.1:18499");
        server = StandInServer.start(p);
        LoginTest.toLogin(phone);
    }

    @Test
    public void newerVersionInstallsTheDownloadOnceAllowed() throws Exception {
        String settings = "package:" + app.getPackageName();
        // Without install permission, the app asks for it through the unknown-sources settings
        // screen.
        assertTrue(download(true, false).contains("act=" + Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
        pm.setCanRequestPackageInstalls(true);
        // The resumed activity is the splash, which then receives a successful result from that
        // settings screen.
        Activity splash = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        shadowOf(splash).receiveResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse(settings)),
                Activity.RESULT_OK, null);
        String opened = phone.run("wait 0.1");
        // The app then opens the downloaded file through its FileProvider as an APK.
        assertTrue(opened, opened.contains("dat=content://com.misavel.mobile_meeting.FileProvider/"));
        assertTrue(opened, opened.contains("typ=application/vnd.android.package-archive"));
    }

    @Test
    public void otherDownloadIsNotInstalled() throws Exception {
        pm.setCanRequestPackageInstalls(true);
        // The completion broadcast names another finished download, so the app must open nothing
        // and must not crash.
        String s = download(true, true);
        assertFalse(s, s.contains("opened outside") || s.contains("crash: "));
    }

    @Test
    public void otherSignerIsNotInstalled() throws Exception {
        pm.setCanRequestPackageInstalls(true);
        // The archive's signature differs from the app's, so nothing is installed.
        String s = download(false, false);
        assertFalse(s, s.contains("opened outside") || s.contains("crash: "));
    }

    /**
     * Plays the newer version's download as DownloadManager would: the file from the stand-in,
     * then the completion broadcast with the saved id (or, with otherId, that of another finished
     * download). The archive is signed like the app when sameSigner. Returns what the app did.
     */
    private String download(boolean sameSigner, boolean otherId) throws Exception {
        launch("2", false);
        // The 2 s wait covers the update check. After it the app announces a download and stays on
        // the splash.
        String s = phone.run("wait 2") + phone.run("screen");
        assertTrue(s, s.contains("toast: 不是最新版本，开始下载") && s.contains("activity: SplashActivity"));
        // The app saved its DownloadManager id under download_id; 0 is read if none was saved.
        long id = (long) PreferencesUtil.getInstance().getSharedPreference("download_id", 0L);
        DownloadManager manager = app.getSystemService(DownloadManager.class);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        File apk = new File(request.getDestination().getPath());
        // Fetches the file from the request's URI and writes it to the destination the app chose.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.write(apk.toPath(), in.readAllBytes());
        }
        // With otherId, a second request for the same URI gets a new id, and that id is the one
        // marked successful and broadcast. The app's own request keeps its status.
        long done = otherId ? manager.enqueue(new DownloadManager.Request(request.getUri())) : id;
        shadowOf(shadowOf(manager).getRequest(done)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        // When sameSigner is set, the archive is signed with the same bytes as the app signature
        // set two lines below; otherwise it gets different bytes.
        archive.signatures = new Signature[]{new Signature(sameSigner ? "0a" : "0b")};
        pm.setPackageArchiveInfo(apk.getPath(), archive);
        pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0a")};
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, done));
        // The 0.1 s wait lets the app handle the broadcast, and the output shows any activity it
        // opened.
        return phone.run("wait 0.1");
    }
}
