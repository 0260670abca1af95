// Stand-in for the RxDownload2 library (not served by any registry): a small working replacement.
// Downloads a url into the public Downloads folder with blocking IO on the calling thread,
// emitting DownloadStatus progress as bytes arrive.
package zlc.season.rxdownload2;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.Function;
import zlc.season.rxdownload2.entity.DownloadStatus;

public class RxDownload {
    private static final RxDownload INSTANCE = new RxDownload();

    private RxDownload() {
    }

    /** The context is not needed: files go to the public Downloads folder. */
    public static RxDownload getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Each item from the upstream starts a fresh single-connection download of the same url into
     * the same file. Unlike RxDownload2, there is no resuming and no multi-threaded range
     * download.
     */
    public <Upstream> ObservableTransformer<Upstream, DownloadStatus> transform(final String url, final String saveName) {
        return new ObservableTransformer<Upstream, DownloadStatus>() {
            @Override
            public ObservableSource<DownloadStatus> apply(Observable<Upstream> upstream) {
                return upstream.flatMap(new Function<Upstream, ObservableSource<DownloadStatus>>() {
                    @Override
                    public ObservableSource<DownloadStatus> apply(Upstream item) {
                        return Observable.create(new ObservableOnSubscribe<DownloadStatus>() {
                            @Override
                            public void subscribe(ObservableEmitter<DownloadStatus> emitter) {
                                try {
                                    download(url, saveName, emitter);
                                } catch (IOException | RuntimeException e) {
                                    // tryOnError: no undeliverable error when the caller already disposed
                                    emitter.tryOnError(e);
                                }
                            }
                        });
                    }
                });
            }
        };
    }

    private void download(String url, String saveName, ObservableEmitter<DownloadStatus> emitter) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, saveName);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        boolean done = false;
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            long total = conn.getContentLengthLong();
            long read = 0;
            emitter.onNext(new DownloadStatus(0, total));
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (emitter.isDisposed()) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    read += n;
                    emitter.onNext(new DownloadStatus(read, total));
                }
            }
            if (total >= 0 && read != total) {
                throw new IOException("incomplete download: " + read + " of " + total + " bytes");
            }
            done = true;
            emitter.onNext(new DownloadStatus(read, read));
            emitter.onComplete();
        } finally {
            conn.disconnect();
            if (!done) {
                // A failed or cut-short download deletes the partial file, so the next attempt
                // starts again from byte zero.
                file.delete();
            }
        }
    }
}
