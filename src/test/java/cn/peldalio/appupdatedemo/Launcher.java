/*
 * Runs as a single Robolectric test, so the demo can be tried from the command line without a
 * device. Host sets up the device, Host.press drives it and show prints a text snapshot after each
 * step. The server is stopped in a finally block, so a failed press still frees the port.
 */
package cn.peldalio.appupdatedemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.UpdateServer;

/**
 * The start command (see README): serves target/server where the check_url setting points, starts MainActivity,
 * prints the screen, then presses each label of -Dpress in order and prints what follows. -Dgrant=true grants
 * "install unknown apps".
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        // This is the same port as the app's check URL, so the app's requests reach this server.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.check_url)).getPort();
        HttpServer server = UpdateServer.start(new File("target/server"), port);
        try {
            // Boolean.getBoolean is true only for a grant property set to true, ignoring case; if
            // unset, the permission stays withheld.
            MainActivity activity = Host.start(Boolean.getBoolean("grant"));
            show(activity, "start");
            // Splitting an empty string would give one empty label, so an empty or unset press
            // property presses nothing instead.
            String press = System.getProperty("press", "").trim();
            for (String label : press.isEmpty() ? new String[0] : press.split("\\s+")) {
                // A label that matches nothing makes Host.press throw, which ends the run.
                Host.press(activity, label);
                show(activity, "pressed " + label);
            }
        } finally {
            server.stop(0);
        }
    }

    private static void show(MainActivity activity, String step) {
        System.out.println("== " + step);
        System.out.println(((TextView) activity.findViewById(R.id.tv_info)).getText());
        System.out.println("progress: " + ((ProgressBar) activity.findViewById(R.id.m_progress_bar)).getProgress()
                + " rate: " + ((TextView) activity.findViewById(R.id.tv_rate)).getText());
        Button button = activity.findViewById(R.id.btn_check_update);
        System.out.println("button: " + button.getText() + (button.isEnabled() ? "" : " (disabled)"));
        // Only a dialog that is still showing is printed, together with its positive and negative
        // button labels.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
                    + " [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
                    + "] [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
        }
        // Nothing resets toasts between presses, so the latest toast is printed again in later
        // snapshots.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each notification is printed with its text and progress values; a missing extra prints
        // as null or 0.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " progress " + notification.extras.getInt(Notification.EXTRA_PROGRESS)
                    + "/" + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        }
        // Peeking leaves the intent queued, so an activity started once is printed again in every
        // later snapshot.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started.getAction() + " " + started.getData() + " " + started.getType());
        }
    }
}
