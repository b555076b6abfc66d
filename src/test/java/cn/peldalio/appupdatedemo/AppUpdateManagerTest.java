/*
 * Calls the update library directly under Robolectric, with Host acting as the device. One test
 * checks the Utils helpers against the installed 1.0 build, which is version 1, and against the
 * served APK, which is version 2. Another checks that install opens only a file that parses as an
 * APK, and starts it for a result. The last drives ApkDownloadService's binder. A second start is
 * refused while a download is pending. A failure reaches only the listeners still registered and
 * the one passed with that start, and the service then stops itself.
 */
package cn.peldalio.appupdatedemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Looper;

import cn.peldalio.app.update.AppUpdateManager;
import cn.peldalio.app.update.AppUpdateManager.Utils;
import cn.peldalio.app.update.listener.OnProgressWrapperListener;
import cn.peldalio.app.update.service.ApkDownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The library's calls as a caller makes them. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateManagerTest {

    @Test
    public void utilsReadTheVersionsAndNeedThePermission() throws Exception {
        // The install permission is withheld here; none of the version or foreground checks below
        // depend on it.
        MainActivity activity = Host.start(false);

        assertEquals("1.0", Utils.getAppVersionName(activity));
        assertEquals(1, Utils.getAppVersionCode(activity));
        // A copy of the served APK parses to version code 2.
        assertEquals(2, Utils.getApkVersionCode(activity, Host.apk(activity, "app.apk", true)));
        // A text file can't be read as a package, so the result is -1 rather than an exception.
        assertEquals(-1, Utils.getApkVersionCode(activity, Host.apk(activity, "text.apk", false)));
        // Compared with the installed version 1: version 2 is newer, while version 1 is equal and
        // so is not an update.
        assertTrue(Utils.isNeedUpdate(activity, 2));
        assertFalse(Utils.isNeedUpdate(activity, 1));
        // The activity has just been set up and is resumed, so the app counts as being in the
        // foreground.
        assertTrue(Utils.isAppOnForeground(activity));
        // With a text file and the permission withheld, no install intent is built.
        assertNull(Utils.getInstallAppIntent(activity, Host.apk(activity, "app.apk", false)));
    }

    @Test
    public void installFromAnActivityAsksForAResultAndSkipsNonApks() throws Exception {
        // The permission is granted, so a refused install below comes down to the file itself.
        MainActivity activity = Host.start(true);
        ShadowActivity shadow = shadowOf(activity);

        // The destination holds text, not an APK, so install starts nothing at all.
        new AppUpdateManager.Builder().destPath(Host.apk(activity, "text.apk", false).getPath()).build().install(activity);
        assertNull(shadow.getNextStartedActivity());

        new AppUpdateManager.Builder().destPath(Host.apk(activity, "app.apk", true).getPath()).build().install(activity);
        // Because install was given an Activity, the installer is started for a result with
        // request code 0x10 and the APK MIME type.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(0x10, started.requestCode);
        assertEquals(Host.APK, started.intent.getType());
    }

    @Test
    public void binderStartsOneDownloadAndTellsItsListenersOfAFailure() throws Exception {
        MainActivity activity = Host.start(true);
        // Host.service is the instance that the app's bindService reaches, so this binder drives
        // the same service the fragment uses.
        ApkDownloadService.ApkDownloadBinder binder = (ApkDownloadService.ApkDownloadBinder) Host.service.onBind(null);
        List<String> kept = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        OnProgressWrapperListener removedListener = new OnProgressWrapperListener() {
            @Override
            public void onError(Throwable throwable) {
                removed.add("error");
            }
        };
        OnProgressWrapperListener keptListener = new OnProgressWrapperListener() {
            @Override
            public void onError(Throwable throwable) {
                kept.add("error");
            }
        };
        // Two listeners are registered and one is removed again, so only keptListener should hear
        // of the failure.
        binder.addOnProgressListener(keptListener);
        binder.addOnProgressListener(removedListener);
        binder.removeOnProgressListener(removedListener);
        // the caller's own listener, also added to the binder as the fragment does
        AppUpdateManager manager = new AppUpdateManager.Builder().sourceUrl("http://localhost:8089/missing.apk")
                .onProgressListener(keptListener).destPath(new File(activity.getFilesDir(), "update/app.apk").getPath()).build();

        // Nothing serves this URL in this test, so the download can only end in an error. Host
        // runs the io work at once on this thread, but the outcome waits on the main looper. The
        // first download therefore still counts as running, and the second start returns false.
        assertTrue(binder.start(manager));
        assertFalse(binder.start(manager));
        // Idling the main looper delivers the failure to the listeners.
        shadowOf(Looper.getMainLooper()).idle();

        // keptListener was both registered on the binder and passed to the manager, yet it heard
        // the error only once.
        assertEquals(List.of("error"), kept);
        assertTrue(removed.isEmpty());
        // a retry with another listener: the first download's listener is gone
        List<String> retried = new ArrayList<>();
        // The same URL and destination with a fresh listener: the retry is accepted because the
        // first download has ended.
        assertTrue(binder.start(new AppUpdateManager.Builder().sourceUrl(manager.sourceUrl)
                .onProgressListener(new OnProgressWrapperListener() {
                    @Override
                    public void onError(Throwable throwable) {
                        retried.add("error");
                    }
                }).destPath(manager.destPath).build()));
        shadowOf(Looper.getMainLooper()).idle();
        // kept still holds one entry, so keptListener heard nothing of the second failure; only
        // the retry's own listener did.
        assertEquals(List.of("error"), kept);
        assertEquals(List.of("error"), retried);
        // The service's notification now reads Download failed, and the service has stopped itself
        // after the failure.
        Notification notification = Host.notifications().get(0);
        assertEquals("Download failed", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(Host.service).isStoppedBySelf());

        // A service that never ran a download also stops itself when its binder's stop is called.
        ApkDownloadService idle = Robolectric.buildService(ApkDownloadService.class).create().get();
        ((ApkDownloadService.ApkDownloadBinder) idle.onBind(null)).stop();
        assertTrue(shadowOf(idle).isStoppedBySelf());
    }
}
