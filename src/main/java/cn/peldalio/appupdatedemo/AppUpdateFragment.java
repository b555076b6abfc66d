/*
 * Shows the app's package name, version name and version code, checks a remote URL for a newer
 * version when its button is pressed, and offers to download it. newInstance puts checkUrl and
 * destPath into the arguments, and onCreate reads them back. While the view exists, the fragment
 * is bound to ApkDownloadService, and mOnProgressListener is registered on its binder so the
 * progress bar and percentage text follow the download. checkClick fetches an ApkUpdateInfoResult
 * and then calls one of the AppUpdateView callbacks. Confirming the update dialog leads to
 * appUpdateNow, which starts the download through AppUpdateManager.
 */
package cn.peldalio.appupdatedemo;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.update.rxhttp.RxHttp;

import cn.peldalio.app.update.AppUpdateManager;
import cn.peldalio.app.update.listener.OnProgressListener;
import cn.peldalio.app.update.listener.OnProgressWrapperListener;
import cn.peldalio.app.update.service.ApkDownloadService;
import cn.peldalio.appupdatedemo.bean.ApkUpdateInfoDetailResult;
import cn.peldalio.appupdatedemo.bean.ApkUpdateInfoResult;

import com.rxjava.rxlife.RxLife;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class AppUpdateFragment extends Fragment implements AppUpdateView, View.OnClickListener {

    private static final String TAG = "AppUpdateFragment";

    private String checkUrl;
    private String destPath;

    private TextView tvInfo;
    private TextView tvRate;
    private ProgressBar mProgressBar;
    private Button btnCheckUpdate;

    private View rootView;

    private ApkDownloadService.ApkDownloadBinder apkDownloadBinder;

    public static AppUpdateFragment newInstance(String checkUrl, String destPath) {

        Bundle args = new Bundle();
        args.putString("checkUrl", checkUrl);
        args.putString("destPath", destPath);

        AppUpdateFragment fragment = new AppUpdateFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // The fragment must be created through newInstance; without arguments, getArguments
        // returns null and this line throws.
        checkUrl = arguments.getString("checkUrl");
        destPath = arguments.getString("destPath");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_app_update, container, false);

        // These lookups go through the local findViewById, so they only work after rootView is
        // assigned on the line above.
        tvInfo = findViewById(R.id.tv_info);
        mProgressBar = findViewById(R.id.m_progress_bar);
        tvRate = findViewById(R.id.tv_rate);
        btnCheckUpdate = findViewById(R.id.btn_check_update);
        btnCheckUpdate.setOnClickListener(this);

        StringBuffer sb = new StringBuffer();
        sb.append("包名:").append(getContext().getPackageName()).append('\n');
        sb.append("版本名：").append(AppUpdateManager.Utils.getAppVersionName(getContext())).append('\n');
        sb.append("版本：").append(AppUpdateManager.Utils.getAppVersionCode(getContext())).append('\n');
        tvInfo.setText(sb.toString());

        // The bind here is paired with the unbind in onDestroyView, so the connection lasts
        // exactly as long as the view.
        ApkDownloadService.bindService(getContext(), mServiceConnection);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The binder is null if the service never connected before the view was destroyed, so the
        // listener is removed only when one was attached.
        if (apkDownloadBinder != null) apkDownloadBinder.removeOnProgressListener(mOnProgressListener);
        ApkDownloadService.unbindService(getContext(), mServiceConnection);
    }

    public final <T extends View> T findViewById(@IdRes int id) {
        // Returns null until onCreateView has inflated rootView.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public void onAppCheckUpdateFail(Throwable throwable) {
        Toast.makeText(getContext(), "检查更新失败，请检查您的网络连接", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAppNotRequiredUpdate() {
        Toast.makeText(getContext(), "当前为最新版本", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onAppNeedUpdate(ApkUpdateInfoDetailResult apkUpdateInfoDetailResult) {
        new AlertDialog.Builder(getContext())
                .setTitle("温馨提示").setMessage("系统检测到有新版本(" + apkUpdateInfoDetailResult.getVersionName() + "),是否立即更新?")
                .setPositiveButton("立即更新", (dialog, which) -> {
                    appUpdateNow(apkUpdateInfoDetailResult.getSourceUrl());
                }).setNegativeButton("取消", null).show();
    }

    /**
     * 立即更新
     */
    private void appUpdateNow(String url) {
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(getContext(), "应用资源路径为空，下载失败", Toast.LENGTH_LONG).show();
            return;
        }

        // Clears progress left over from an earlier download before the new one starts reporting.
        mProgressBar.setProgress(0);

        //点击通知后跳转到 MainActivity，以免返回的时候是其它页面
        Intent newIntent = new Intent(getContext(), MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getContext());
        stackBuilder.addNextIntentWithParentStack(newIntent);
        // With request code 0 and FLAG_UPDATE_CURRENT, repeated calls reuse one PendingIntent and
        // replace its extras instead of creating a new one.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        new AppUpdateManager.Builder()
                .destPath(destPath)
                .onProgressListener(mOnProgressListener)
                .notifyIntent(pendingIntent)
                .sourceUrl(url)
                .build()
                .download(getContext());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_check_update:
                checkClick(v);
                break;
        }
    }

    public void checkClick(View v) {

        // Returns without any toast when the check fails; any prompt is left to the utility.
        if (!AppUpdateManager.Utils.checkInstallUnknownAppSources(getContext())) {
            return;
        }

        if (TextUtils.isEmpty(checkUrl)) {
            Toast.makeText(getContext(), "检查路径不能为空", Toast.LENGTH_LONG).show();
            return;
        }

        if (TextUtils.isEmpty(destPath)) {
            Toast.makeText(getContext(), "下载路径不能为空", Toast.LENGTH_LONG).show();
            return;
        }

        // Disabling the button blocks overlapping checks; both the success and error branches
        // enable it again.
        v.setEnabled(false);

        // RxLife binds the subscription to this fragment's lifecycle, and observeOn delivers the
        // result on the main thread, where the views and toasts are touched.
        RxHttp.get(checkUrl).asClass(ApkUpdateInfoResult.class)
                .observeOn(AndroidSchedulers.mainThread()) //回调建议加上这个，否则回调将在请求所在的线程
                .as(RxLife.as(this))
                .subscribe(result -> {
                    v.setEnabled(true);
                    Log.d(TAG, result.toString());

                    ApkUpdateInfoDetailResult data = result.getData();
                    // Only code 0 with non-null data counts as a valid answer. For example, code 0
                    // with data goes on to the version comparison, while code 1, or code 0 with
                    // null data, reports a failure.
                    if (result.getCode() == 0 && data != null) {
                        // The decision rests only on data.getVersion() as judged by
                        // AppUpdateManager.Utils.isNeedUpdate.
                        if (AppUpdateManager.Utils.isNeedUpdate(getContext(), data.getVersion())) {
                            onAppNeedUpdate(data);
                        } else {
                            onAppNotRequiredUpdate();
                        }
                    } else {
                        onAppCheckUpdateFail(new RuntimeException("检查更新失败或返回数据为空"));
                    }

                }, throwable -> {
                    v.setEnabled(true);
                    Log.d(TAG, "throwable: " + throwable.getMessage());
                    onAppCheckUpdateFail(throwable);

                });
    }

    /**
     * 监听下载
     */
    private OnProgressListener mOnProgressListener = new OnProgressWrapperListener() {

        @Override
        public void onProgress(int progress, int total) {
            mProgressBar.setProgress(progress);
            // The progress value is shown directly as a percentage, and total is ignored. For
            // example, progress 45 moves the bar to 45 and shows "45%".
            tvRate.setText(progress + "%");
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on the service returning its ApkDownloadBinder from onBind.
            apkDownloadBinder = (ApkDownloadService.ApkDownloadBinder) service;
            apkDownloadBinder.addOnProgressListener(mOnProgressListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // This is called only after onServiceConnected, so the binder is set here.
            apkDownloadBinder.removeOnProgressListener(mOnProgressListener);
        }
    };

}
