/*
 * Callbacks for the three outcomes of an update check: failure with its cause, already up to date,
 * or a newer version with details.
 */
package cn.peldalio.appupdatedemo;

import cn.peldalio.appupdatedemo.bean.ApkUpdateInfoDetailResult;

public interface AppUpdateView {

    /**
     * App检查更新失败
     *
     * @param throwable 失败原因
     */
    void onAppCheckUpdateFail(Throwable throwable);

    /**
     * App不需要更新
     */
    void onAppNotRequiredUpdate();

    /**
     * 需要更新时回调
     */
    void onAppNeedUpdate(ApkUpdateInfoDetailResult apkUpdateInfoDetailResult);
}
