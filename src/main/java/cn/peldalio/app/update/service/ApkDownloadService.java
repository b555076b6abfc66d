/*
 * Runs one APK download at a time as a started, bindable Android service and mirrors its state in
 * a notification. Callers reach it through ApkDownloadBinder: start registers the manager's
 * listener and, if nothing is downloading, starts a download to the manager's path and keeps that
 * manager for later decisions. Progress, completion and failure each update the shared
 * notification builder and are passed on to every registered listener. Completion or failure
 * clears the running flag, drops the manager's listener, can install the APK, and stops the
 * service; onDestroy disposes downloads and cancels the notification.
 */
package cn.peldalio.app.update.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.update.rxhttp.RxHttp;

import cn.peldalio.app.update.AppUpdateManager;
import cn.peldalio.app.update.R;
import cn.peldalio.app.update.listener.OnProgressListener;
import cn.peldalio.app.update.util.Log;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class ApkDownloadService extends Service implements OnProgressListener {
    private static final String TAG = "ApkDownloadService";
    private static final String CHANNEL_ID = "cn.peldalio.app.update.channel.id";
    private static final CharSequence NOTIFICATION_CHANNEL_NAME = "app update notification channel";
    private static final String NOTIFICATION_CHANNEL_DESCRIPTION = "about app update download ...";
    private static final int NOTIFY_ID = 0x51;

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Listeners that receive every callback; addOnProgressListener refuses duplicates.
     */
    private List<OnProgressListener> onProgressListenerList = new ArrayList<>();
    private ApkDownloadBinder mBinder;
    private List<Disposable> rxDisposableList = new ArrayList<>();
    /**
     * Blocks a second download while one runs; set right after subscribing and cleared in onFinish
     * and onError.
     */
    private boolean isDownloadRunning = false;
    /**
     * Manager of the latest started download, null until the first start; its showNotification,
     * autoInstall and listener govern the callbacks.
     */
    private AppUpdateManager mAppUpdateManager;

    public ApkDownloadService() {
    }

    /**
     * startService first lets the service outlive its binding, so clients may unbind as soon as
     * start returns.
     */
    public static void bindService(Context context, ServiceConnection connection) {
        Intent intent = new Intent(context, ApkDownloadService.class);
        context.startService(intent);
        context.bindService(intent, connection, BIND_AUTO_CREATE);
    }

    public static void unbindService(Context context, ServiceConnection connection) {
        context.unbindService(connection);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        initNotification();
        mBinder = new ApkDownloadBinder();
    }

    /**
     * Builds the notification once; the callbacks later change this same builder and repost it
     * under NOTIFY_ID, so each update replaces the previous one.
     */
    private void initNotification() {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();
        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        notificationBuilder
                .setContentTitle("App Download")
                .setContentText("Download in progress")
                .setSmallIcon(R.drawable.ic_apk_download)
                .setOngoing(true)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //取消所有任务
        for (Disposable disposable : rxDisposableList) {
            disposable.dispose();
        }
        rxDisposableList.clear();

        // Removes the notification, including a final one posted just before closeService.
        mNotificationManager.cancel(NOTIFY_ID);
    }

    private void download(String url, String destPath) {
        Disposable disposable = RxHttp.get(url)
                .asDownload(destPath, progress -> {
                    onProgress(progress.getProgress(), 100);
                }, AndroidSchedulers.mainThread())
                .subscribe(this::onFinish, this::onError);

        isDownloadRunning = true;

        rxDisposableList.add(disposable);
    }

    @Override
    public void onProgress(int progress, int maxProgress) {
        Log.d(TAG, "onProgress: progress=" + progress + "----maxProgress=" + maxProgress);
        notificationBuilder.setContentText(progress + "%");
        notificationBuilder.setOngoing(true);
        notificationBuilder.setProgress(maxProgress, progress, false);
        // Before any manager is set the notification is shown by default; otherwise the manager's
        // showNotification flag decides, and listeners are called either way.
        if (mAppUpdateManager == null || mAppUpdateManager.showNotification) mNotificationManager.notify(NOTIFY_ID, notificationBuilder.build());

        for (OnProgressListener listener : onProgressListenerList) {
            listener.onProgress(progress, maxProgress);
        }
    }

    /**
     * 下载成功，按需自动安装后退出service
     */
    @Override
    public void onFinish(String path) {
        isDownloadRunning = false;
        Log.d(TAG, "download finish path: " + path);
        // 更新通知
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setContentText("Download complete");
        notificationBuilder.setOngoing(false);
        if (mAppUpdateManager == null || mAppUpdateManager.showNotification) mNotificationManager.notify(NOTIFY_ID, notificationBuilder.build());

        for (OnProgressListener listener : onProgressListenerList) {
            listener.onFinish(path);
        }
        // Only the current manager's listener is removed, after it was notified; listeners added
        // separately through the binder stay registered.
        if (mAppUpdateManager != null) onProgressListenerList.remove(mAppUpdateManager.onProgressListener);

        if (mAppUpdateManager != null && mAppUpdateManager.autoInstall) {
            // A Service is a Context, so install(Context) runs and the installer starts through
            // startActivity with the intent's new-task flag.
            mAppUpdateManager.install(this);
        }

        closeService();
    }

    @Override
    public void onError(Throwable throwable) {
        isDownloadRunning = false;
        Log.d(TAG, "onError: " + throwable.getMessage());
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setContentText("Download failed");
        notificationBuilder.setOngoing(false);
        if (mAppUpdateManager == null || mAppUpdateManager.showNotification) mNotificationManager.notify(NOTIFY_ID, notificationBuilder.build());

        for (OnProgressListener listener : onProgressListenerList) {
            listener.onError(throwable);
        }
        if (mAppUpdateManager != null) onProgressListenerList.remove(mAppUpdateManager.onProgressListener);

        // 失败关闭service
        closeService();
    }

    public void closeService() {
        stopSelf();
    }


    public class ApkDownloadBinder extends Binder {
        public void addOnProgressListener(OnProgressListener listener) {
            if (!onProgressListenerList.contains(listener)) onProgressListenerList.add(listener);
        }

        public void removeOnProgressListener(OnProgressListener listener) {
            onProgressListenerList.remove(listener);
        }

        /**
         * Returns true only when this call started a download. If one is already running the
         * listener is still added, so a second caller hears the running download, but its URL,
         * path, flags and notifyIntent are ignored.
         */
        public boolean start(AppUpdateManager appUpdateManager) {
            if (appUpdateManager.onProgressListener != null) {
                addOnProgressListener(appUpdateManager.onProgressListener);
            }
            if (!isDownloadRunning) {
                download(appUpdateManager.sourceUrl, appUpdateManager.destPath);
                mAppUpdateManager = appUpdateManager;

                // Sets the notification's tap action on the shared builder, where it stays for
                // later downloads unless replaced.
                if (notificationBuilder != null && appUpdateManager.notifyIntent != null) {
                    notificationBuilder.setContentIntent(appUpdateManager.notifyIntent);
                }
                return true;
            } else {
                Log.d(TAG, "download: isDownloadRunning = true");
                return false;
            }
        }

        /**
         * Asks the service to stop; once it is destroyed, onDestroy disposes the running download.
         */
        public void stop() {
            ApkDownloadService.this.closeService();
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android 8.0; there the channel's IMPORTANCE_DEFAULT, not
            // the builder's PRIORITY_LOW, governs how the notification behaves.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
