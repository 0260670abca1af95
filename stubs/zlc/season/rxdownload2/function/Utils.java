// Stand-in for RxDownload2's helper functions (library not served by any registry).
package zlc.season.rxdownload2.function;

import io.reactivex.disposables.Disposable;

public class Utils {
    public static void dispose(Disposable d) {
        if (d != null && !d.isDisposed()) {
            d.dispose();
        }
    }
}
