package cn.peldalio.appupdatedemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.core.content.FileProvider;

import cn.peldalio.app.update.service.ApkDownloadService;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The host's parts that Robolectric lacks, for the launcher and the tests: the system creates ApkDownloadService
 * and hands its binder to bindService, an installer resolves APKs, and the user may grant "install unknown apps".
 * Network work runs on the calling thread, so that idling the main looper finishes what is in flight.
 */
final class Host {
    static final String APK = "application/vnd.android.package-archive";
    static ApkDownloadService service;

    private Host() {
    }

    static MainActivity start(boolean installGranted) throws Exception {
        // each test is a new device with new folders: forget the FileProvider roots of the one before
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(ApkDownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ApkDownloadService.class), service.onBind(null));
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType(APK);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, filter);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(installGranted);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A file under the app's update folder: a copy of the server's newer APK, or else text. */
    static File apk(Context context, String name, boolean real) throws Exception {
        File file = new File(context.getFilesDir(), "update/" + name);
        file.getParentFile().mkdirs();
        if (real) Files.copy(new File(AppUpdateTest.SERVER, "app.apk").toPath(), file.toPath());
        else Files.write(file.toPath(), "no apk".getBytes("UTF-8"));
        return file;
    }

    static List<Notification> notifications() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Presses the shown dialog's button or the screen's view with this label, then lets the main looper run. */
    static void press(MainActivity activity, String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ArrayList<View> found = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                if (label.contentEquals(button.getText())) found.add(button);
            }
        }
        if (found.isEmpty()) {
            activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        }
        if (found.isEmpty()) throw new IllegalArgumentException("nothing to press is labelled " + label);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
