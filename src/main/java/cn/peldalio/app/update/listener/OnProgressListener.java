/*
 * Download callbacks: progress against a maximum, the finished file path, or a failure.
 */
package cn.peldalio.app.update.listener;

public interface OnProgressListener {
    void onProgress(int progress, int maxProgress);

    void onFinish(String path);

    void onError(Throwable throwable);
}
