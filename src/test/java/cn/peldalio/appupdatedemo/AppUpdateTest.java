/*
 * Drives the demo end to end under Robolectric. Each test starts MainActivity through Host and
 * serves a chosen check reply, along with the built APK, from a local HTTP server on the check_url
 * port. It then presses labels and asserts on the screen, dialogs, toasts, notifications and
 * started activities. Host runs network work on the calling thread, so a press followed by idling
 * the main looper completes a whole check or download before the assertions run. The cases cover
 * the shown app info and service binding, newer, equal and failed checks, empty paths or URLs, a
 * missing install permission, a full download and install, and an APK already at the destination.
 */
package cn.peldalio.appupdatedemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * The folder the build fills with the newer APK; Host.apk copies from it as well.
     */
    static final File SERVER = new File("target/server");
    /**
     * The toast expected for every kind of failed check, whatever the cause.
     */
    static final String FAILED = "检查更新失败，请检查您的网络连接";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The current test's server. stop() clears it, so serve can replace it and the next test
     * starts without one.
     */
    private HttpServer server;

    /** Serves the built APK and this check JSON (none: a 404) where the check_url setting points. */
    private void serve(String checkJson) throws Exception {
        // A fresh temporary folder each call, so a check.json from an earlier serve in the same
        // test can't linger.
        File dir = folder.newFolder();
        Files.copy(new File(SERVER, "app.apk").toPath(), new File(dir, "app.apk").toPath());
        if (checkJson != null) Files.write(new File(dir, "check.json").toPath(), checkJson.getBytes("UTF-8"));
        // The old server must go first because the new one binds the same port.
        stop();
        // The port comes from the check_url resource, so the app's own check request reaches this
        // server.
        String checkUrl = RuntimeEnvironment.getApplication().getString(R.string.check_url);
        server = UpdateServer.start(dir, Uri.parse(checkUrl).getPort());
    }

    @After
    public void stop() {
        // stop(0) doesn't wait for open exchanges, which frees the port for the next server.
        if (server != null) server.stop(0);
        server = null;
    }

    /**
     * Builds a reply with code 0. For example, check(2, url) gives version 2 and versionName v2,
     * which the dialog shows as (v2).
     */
    private static String check(long version, String sourceUrl) {
        return "{\"code\":0,\"data\":{\"version\":" + version + ",\"versionName\":\"v" + version
                + "\",\"sourceUrl\":\"" + sourceUrl + "\"}}";
    }

    /**
     * Takes the next activity the test activity started, so each call sees a later one, or null.
     */
    private static Intent started(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsTheAppAndBindsTheService() throws Exception {
        // Showing the screen doesn't need the install permission.
        MainActivity activity = Host.start(false);

        String info = ((TextView) activity.findViewById(R.id.tv_info)).getText().toString();
        // Package, version name and version code of the installed build: 1.0, version 1.
        assertEquals("包名:cn.peldalio.appupdatedemo\n版本名：1.0\n版本：1\n", info);
        assertEquals("检查更新", ((Button) activity.findViewById(R.id.btn_check_update)).getText().toString());
        assertEquals(0, ((ProgressBar) activity.findViewById(R.id.m_progress_bar)).getProgress());
        assertTrue(activity.findViewById(R.id.tv_rate) instanceof TextView);
        // One connection, because the fragment has bound ApkDownloadService.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());

        // a new fragment view: the old one unbinds and hears no more progress
        ProgressBar old = activity.findViewById(R.id.m_progress_bar);
        // An empty check URL and path are enough here, since only a new view is wanted and nothing
        // is pressed.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, AppUpdateFragment.newInstance("", "")).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // Progress of 50 of 100 comes from the service itself and must reach only the view that is
        // still bound.
        Host.service.onProgress(50, 100);
        // Still exactly one connection, so the old fragment's connection was unbound when the new
        // one bound.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertEquals(0, old.getProgress());
        assertEquals(50, ((ProgressBar) activity.findViewById(R.id.m_progress_bar)).getProgress());
    }

    @Test
    public void newerVersionOpensTheUpdateDialog() throws Exception {
        // The server offers version 2 against the installed 1. With the permission granted, the
        // check goes straight to the update dialog.
        serve(check(2, "http://localhost:8089/app.apk"));
        MainActivity activity = Host.start(true);

        Host.press(activity, "检查更新");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("温馨提示", shadowOf(dialog).getTitle().toString());
        assertEquals("系统检测到有新版本(v2),是否立即更新?", shadowOf(dialog).getMessage().toString());
        // The check button is enabled again once the reply is handled.
        assertTrue(activity.findViewById(R.id.btn_check_update).isEnabled());
    }

    @Test
    public void sameVersionIsTheLatest() throws Exception {
        // An equal version gives a toast and no dialog.
        serve(check(1, "http://localhost:8089/app.apk"));
        MainActivity activity = Host.start(true);

        Host.press(activity, "检查更新");

        assertEquals("当前为最新版本", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedChecksToastAndEnableTheButtonAgain() throws Exception {
        MainActivity activity = Host.start(true);
        // Four failures in turn: a nonzero code, code 0 without data, a 404 with no check.json,
        // and no server at all.
        String[] answers = {"{\"code\":1,\"data\":{\"version\":2}}", "{\"code\":0}", null, "no server"};
        for (String answer : answers) {
            // The toast text is the same in every round, so it is reset to prove each round shows
            // its own toast.
            ShadowToast.reset();
            // For no server, stop() leaves the port closed.
            if ("no server".equals(answer)) stop(); else serve(answer);

            Host.press(activity, "检查更新");

            // The answer serves as the assertion message, naming the case that failed.
            assertEquals(answer, FAILED, ShadowToast.getTextOfLatestToast());
            assertTrue(answer, activity.findViewById(R.id.btn_check_update).isEnabled());
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void emptyCheckUrlDestPathOrSourceUrlOnlyToast() throws Exception {
        // A newer version with an empty sourceUrl: pressing update now only shows a toast, with no
        // notification and no started activity.
        serve(check(2, ""));
        MainActivity activity = Host.start(true);
        Host.press(activity, "检查更新");
        Host.press(activity, "立即更新");

        assertEquals("应用资源路径为空，下载失败", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.notifications().isEmpty());
        assertNull(started(activity));

        // Reset so that the null checks below see only dialogs from the replacement fragments.
        ShadowAlertDialog.reset();
        String checkUrl = activity.getString(R.string.check_url);
        // Each case is check URL, destination path and expected toast: first an empty check URL,
        // then an empty destination with a valid check URL.
        String[][] cases = {{"", "dest.apk", "检查路径不能为空"}, {checkUrl, "", "下载路径不能为空"}};
        for (String[] given : cases) {
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, AppUpdateFragment.newInstance(given[0], given[1])).commitNow();
            Host.press(activity, "检查更新");
            assertEquals(given[2], ShadowToast.getTextOfLatestToast());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void missingInstallPermissionAsksAndOpensItsSettings() throws Exception {
        serve(check(2, "http://localhost:8089/app.apk"));
        // The permission is withheld, so the check shows the permission dialog instead of the
        // update one.
        MainActivity activity = Host.start(false);

        Host.press(activity, "检查更新");
        assertEquals("您的应用需要安装外部来源应用权限！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Host.press(activity, "立即开启");

        // The button opens the system setting for this app's package, and no toast appears along
        // the way.
        Intent settings = started(activity);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:cn.peldalio.appupdatedemo", settings.getDataString());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateNowDownloadsNotifiesAndInstalls() throws Exception {
        // A full run: the check, then update now downloads the served APK to the fragment's
        // destPath through the bound service.
        serve(check(2, "http://localhost:8089/app.apk"));
        MainActivity activity = Host.start(true);

        Host.press(activity, "检查更新");
        Host.press(activity, "立即更新");

        // Progress and rate finish at 100 and 100%.
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.m_progress_bar)).getProgress());
        assertEquals("100%", ((TextView) activity.findViewById(R.id.tv_rate)).getText().toString());
        Notification notification = Host.notifications().get(0);
        assertEquals("Download complete", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification reopens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The service stops itself once the download is done.
        assertTrue(shadowOf(Host.service).isStoppedBySelf());
        Intent install = started(activity);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer gets the file through the app's FileProvider, as a content URI for
        // update/app.apk rather than a file path.
        assertEquals("content://cn.peldalio.appupdatedemo.fileProvider/update/app.apk", install.getDataString());
        assertEquals(Host.APK, install.getType());
    }

    @Test
    public void newerApkAtDestPathInstallsWithoutDownloading() throws Exception {
        // The check offers version 2 but points at a file the server lacks, while the newer APK is
        // already at destPath.
        serve(check(2, "http://localhost:8089/missing.apk"));
        MainActivity activity = Host.start(true);
        Host.apk(activity, "app.apk", true);

        Host.press(activity, "检查更新");
        Host.press(activity, "立即更新");

        // The existing file is installed straight away, and the absence of any notification shows
        // that no download ran.
        assertEquals("content://cn.peldalio.appupdatedemo.fileProvider/update/app.apk", started(activity).getDataString());
        assertTrue(Host.notifications().isEmpty());
    }
}
