/*
 * Stand-in for the RxHttp library (no registry serves it): the members this project calls,
 * doing real GETs with OkHttp on RxJava's io scheduler and parsing with Gson.
 */
package app.update.rxhttp;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class RxHttp {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Gson GSON = new Gson();

    private final String url;

    private RxHttp(String url) {
        this.url = url;
    }

    public static RxHttp get(String url) {
        return new RxHttp(url);
    }

    public <T> Observable<T> asClass(Class<T> type) {
        return Observable.<T>create(emitter -> {
            Call call = CLIENT.newCall(new Request.Builder().url(url).build());
            emitter.setCancellable(call::cancel);
            try (Response response = call.execute()) {
                T result = GSON.fromJson(body(response).string(), type);
                if (result == null) throw new IOException("empty body: " + url);
                emitter.onNext(result);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Streams the body into destPath; progress and then destPath reach the caller on the given scheduler.
     */
    public Observable<String> asDownload(String destPath, Consumer<Progress> progressConsumer, Scheduler scheduler) {
        return Observable.create(emitter -> {
            Call call = CLIENT.newCall(new Request.Builder().url(url).build());
            emitter.setCancellable(call::cancel);
            try (Response response = call.execute()) {
                ResponseBody body = body(response);
                long length = body.contentLength();
                File file = new File(destPath);
                File parent = file.getParentFile();
                if (parent != null) parent.mkdirs();
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int last = -1;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        int percent = length > 0 ? (int) (done * 100 / length) : 0;
                        if (percent != last) emitter.onNext(new Progress(last = percent));
                    }
                    if (last != 100) emitter.onNext(new Progress(100));
                }
                emitter.onNext(destPath);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(scheduler)
                .doOnNext(item -> {
                    if (item instanceof Progress) progressConsumer.accept((Progress) item);
                })
                .filter(item -> item instanceof String).map(item -> (String) item);
    }

    private static ResponseBody body(Response response) throws IOException {
        if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + ": " + response.request().url());
        return response.body();
    }

    public static class Progress {
        private final int progress;

        Progress(int progress) {
            this.progress = progress;
        }

        /** whole percent, 0 to 100 */
        public int getProgress() {
            return progress;
        }
    }
}
