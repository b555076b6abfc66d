/*
 * Checks for, downloads and installs an APK update. A Builder gathers the source URL, destination
 * path, notification options, progress listener and auto-install switch into an immutable
 * AppUpdateManager. download compares the version code of any APK already at destPath with the
 * installed app's version code. If that file is newer, it is installed at once; otherwise
 * ApkDownloadService is started and handed this manager, and the service reports progress and
 * calls install back when autoInstall is set. Utils holds the static helpers that read version
 * codes, build the install intent and check the unknown-sources permission.
 */
package cn.peldalio.app.update;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cn.peldalio.app.update.listener.OnProgressListener;
import cn.peldalio.app.update.service.ApkDownloadService;
import cn.peldalio.app.update.util.Log;

import java.io.File;
import java.util.List;
import java.util.Objects;

public class AppUpdateManager {
    // 安装应用的跳转 requestCode
    private static final int REQ_CODE_INSTALL_APP = 0x10;

    public final String sourceUrl;
    /**
     * Path the download is written to and installed from; download also reads it first, to skip
     * the network when a newer APK is already there.
     */
    public final String destPath;
    public final boolean showNotification;
    public final OnProgressListener onProgressListener;
    public final boolean autoInstall;
    /**
     * Tap action for the download notification; it is applied only when this manager starts a new
     * download.
     */
    public final PendingIntent notifyIntent;

    private AppUpdateManager(Builder builder) {
        this.sourceUrl = builder.sourceUrl;
        this.destPath = builder.destPath;
        this.showNotification = builder.showNotification;
        this.onProgressListener = builder.onProgressListener;
        this.autoInstall = builder.autoInstall;
        this.notifyIntent = builder.notifyIntent;
    }

    public void download(final Context context) {
        // 本地已下载好的目标版本 与当前应用版本比较
        long targetVersionCode = Utils.getApkVersionCode(context, destPath);
        // Example: installed version 5 and a file at destPath with version 7 gives true, so there
        // is no download; a missing or unparsable file gives -1, hence false, which leads to a
        // download.
        boolean needUpdate = Utils.isNeedUpdate(context, targetVersionCode);

        if (needUpdate) {
            // With autoInstall off, a newer file already on disk leads to no action at all: no
            // install and no download.
            if (autoInstall) install(context);
        } else {
            final Context applicationContext = context.getApplicationContext();
            // bindService also calls startService, so the service keeps running after the
            // immediate unbind below, until it stops itself on finish or error.
            ApkDownloadService.bindService(applicationContext, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    ApkDownloadService.ApkDownloadBinder binder = (ApkDownloadService.ApkDownloadBinder) service;
                    // Passing this manager lets the service read its URL, path, listener and
                    // flags, and call install once the download completes.
                    binder.start(AppUpdateManager.this);
                    // Unbinding right after start is enough because the service was started, not
                    // only bound; progress reaches the caller through the listener, not through
                    // this connection.
                    ApkDownloadService.unbindService(applicationContext, this);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }
            });
        }
    }

    /**
     * Installs from any Context with a plain startActivity, relying on the intent's
     * FLAG_ACTIVITY_NEW_TASK; the service uses this overload.
     */
    public void install(Context context) {
        long targetVersionCode = Utils.getApkVersionCode(context, destPath);
        // -1 means the package manager could not read destPath as an APK, for example because the
        // file is missing.
        if (targetVersionCode == -1) {
            Log.e("install--> path:" + destPath + " is not a apk file");
            return;
        }
        Utils.installApp(context, new File(destPath));
    }

    public void install(Activity activity) {
        long targetVersionCode = Utils.getApkVersionCode(activity, destPath);
        if (targetVersionCode == -1) {
            Log.e("install--> path:" + destPath + " is not a apk file");
            return;
        }
        Utils.installApp(activity, new File(destPath));
    }


    /**
     * Static helpers only; the private constructor throws, so the class is never instantiated,
     * even through reflection.
     */
    public static class Utils {
        private Utils() {
            throw new AssertionError();
        }

        /**
         * Returns the installed app's versionName, or an empty string if looking up its own
         * package fails.
         */
        public static String getAppVersionName(Context context) {
            String versionName = "";
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return versionName;
        }

        /**
         * 获取当前程序版本号
         */
        public static long getAppVersionCode(Context context) {
            long versionCode = -1;
            PackageInfo packageInfo = getAppPackageInfo(context);
            if (packageInfo != null) {
                // getLongVersionCode exists from API 28; older releases only have the int
                // versionCode field, which is widened to long here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    versionCode = packageInfo.getLongVersionCode();
                } else {
                    versionCode = packageInfo.versionCode;
                }
            }
            return versionCode;
        }

        public static boolean isNeedUpdate(Context context, long targetVersionCode) {
            long versionCode = getAppVersionCode(context);
            // -1 means the app's own package info was unavailable; in that case no update is ever
            // reported.
            if (versionCode != -1) {
                return targetVersionCode > versionCode;
            } else {
                return false;
            }
        }

        public static long getApkVersionCode(Context context, String apkPath) {
            long versionCode = -1;
            // getPackageArchiveInfo reads the manifest of an APK file that is not installed; a
            // null result leaves the -1 sentinel that callers test.
            PackageInfo packageInfo = getPackageInfo(context, apkPath);
            if (packageInfo != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    versionCode = packageInfo.getLongVersionCode();
                } else {
                    versionCode = packageInfo.versionCode;
                }
            }
            return versionCode;
        }

        public static long getApkVersionCode(Context context, File apkFile) {
            return getApkVersionCode(context, apkFile.getAbsolutePath());
        }

        /**
         * Starts the installer only if queryIntentActivities finds at least one handler; otherwise
         * it quietly does nothing, and any exception is printed and swallowed.
         */
        public static void installApp(Activity activity, File apkFile) {
            try {
                Intent installAppIntent = getInstallAppIntent(activity, apkFile);
                PackageManager packageManager = activity.getPackageManager();
                List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(installAppIntent, 0);
                if (resolveInfos.size() > 0) {
                    activity.startActivityForResult(installAppIntent, REQ_CODE_INSTALL_APP);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Same check as the Activity variant, but started without a result and with the error
         * message also logged.
         */
        public static void installApp(Context context, File apkFile) {
            try {
                Intent installAppIntent = getInstallAppIntent(context, apkFile);
                PackageManager packageManager = context.getPackageManager();
                List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(installAppIntent, 0);
                if (resolveInfos.size() > 0) {
                    context.startActivity(installAppIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("installApp-> error message:" + e.getMessage());
            }
        }

        public static Intent getInstallAppIntent(Context context, File apkFile) {
            //android 8.0以后 要添加安装位置来源权限校验
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageManager pm = context.getPackageManager();
                if (!pm.canRequestPackageInstalls()) {
                    Log.e("Create install App Intent failed , permission denied. action is ACTION_MANAGE_UNKNOWN_APP_SOURCES");
                    return null;
                }
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Below Android 7.0 a file Uri can be handed to the installer directly; from 7.0 a
            // file Uri leaving the app throws FileUriExposedException, so a FileProvider content
            // Uri is used instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                intent.setDataAndType(
                        Uri.fromFile(apkFile),
                        "application/vnd.android.package-archive"
                );
            } else {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                Context applicationContext = context.getApplicationContext();
                // The authority is the package name plus ".fileProvider"; it must match a provider
                // declared in the manifest, or getUriForFile throws IllegalArgumentException,
                // which the installApp methods catch.
                Uri uri = FileProvider.getUriForFile(context
                        , applicationContext.getPackageName() + ".fileProvider", apkFile);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            }

            return intent;
        }

        /**
         * True only when a process named exactly like the package has foreground importance;
         * processes with a suffixed name do not count.
         */
        public static boolean isAppOnForeground(Context context) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            String packageName = context.getPackageName();
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }

            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
            return false;
        }

        private boolean isServiceRunning(Context context, String serviceName) {
            boolean isRunning = false;
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
            if (runningServices == null || runningServices.size() == 0) {
                return false;
            }
            for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServices) {
                if (serviceName.equals(runningServiceInfo.service.getClassName())) {
                    isRunning = true;
                    break;
                }
            }
            return isRunning;
        }

        /**
         * Returns true when installs are allowed, and always below 8.0. Otherwise it shows a
         * dialog whose positive button opens this package's unknown-sources settings page, and it
         * returns false at once without waiting for the user, so callers must check again later.
         */
        public static boolean checkInstallUnknownAppSources(final Context context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean granted = getPackageManager(context).canRequestPackageInstalls();

                if (!granted) {
                    new AlertDialog.Builder(context)
                            .setTitle("温馨提示")
                            .setMessage("您的应用需要安装外部来源应用权限！")
                            .setPositiveButton("立即开启", (dialog, which) -> {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES
                                        , Uri.parse("package:" + context.getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ContextCompat.startActivity(context, intent, null);
                            })
                            .setNegativeButton("取消", null)
                            .show();
                } else {
                    return true;
                }
            } else {
                return true;
            }
            return false;
        }

        public static PackageInfo getPackageInfo(Context context, String apkPath) {
            PackageManager packageManager = getPackageManager(context);
            // Returns null when apkPath is not a readable APK; the version helpers then fall back
            // to -1.
            return packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        }

        private static PackageManager getPackageManager(Context context) {
            return context.getPackageManager();
        }

        /**
         * Returns null when the app's own package is not found, which getAppVersionCode turns into
         * -1.
         */
        private static PackageInfo getAppPackageInfo(Context context) {
            PackageInfo packageInfo = null;
            try {
                packageInfo = getPackageManager(context).getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return packageInfo;
        }
    }

    /**
     * Defaults are notification shown and auto-install on. sourceUrl and destPath are null-checked
     * in their setters, but build does not check that they were set, so an unset one stays null.
     */
    public static class Builder {
        String sourceUrl;
        String destPath;
        boolean showNotification = true; // 是否显示下载进度通知
        OnProgressListener onProgressListener; // 下载回调
        boolean autoInstall = true; // 下载成功自动安装
        PendingIntent notifyIntent;

        public Builder sourceUrl(String sourceUrl) {
            this.sourceUrl = Objects.requireNonNull(sourceUrl, "sourceUrl can not be null");
            return this;
        }

        public Builder destPath(String destPath) {
            this.destPath = Objects.requireNonNull(destPath, "destPath can not be null");
            return this;
        }

        public Builder showNotification(boolean isShow) {
            this.showNotification = isShow;
            return this;
        }

        public Builder onProgressListener(OnProgressListener onProgressListener) {
            this.onProgressListener = onProgressListener;
            return this;
        }

        public Builder autoInstall(boolean autoInstall) {
            this.autoInstall = autoInstall;
            return this;
        }

        public Builder notifyIntent(PendingIntent notifyIntent) {
            this.notifyIntent = notifyIntent;
            return this;
        }

        public AppUpdateManager build() {
            return new AppUpdateManager(this);
        }
    }
}
