/*
 * Implements every OnProgressListener callback as a no-op, so a subclass overrides only the
 * callbacks it needs.
 */
package cn.peldalio.app.update.listener;

/**
 * OnProgressListener 包装
 * 其实只是简单的抽象，防止过多地实现下面这三个方法。
 */
public abstract class OnProgressWrapperListener implements OnProgressListener {
    @Override
    public void onProgress(int progress, int maxProgress) {
    }

    @Override
    public void onFinish(String path) {
    }

    @Override
    public void onError(Throwable throwable) {
    }
}
