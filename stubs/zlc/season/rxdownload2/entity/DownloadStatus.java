// Stand-in for RxDownload2's download progress entity (library not served by any registry).
package zlc.season.rxdownload2.entity;

public class DownloadStatus {
    private final long mDownloadSize;
    private final long mTotalSize;

    public DownloadStatus(long downloadSize, long totalSize) {
        mDownloadSize = downloadSize;
        mTotalSize = totalSize;
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    public long getDownloadSize() {
        return mDownloadSize;
    }

    public String getPercent() {
        if (mTotalSize <= 0) {
            return "0%";
        }
        return (mDownloadSize * 100 / mTotalSize) + "%";
    }
}
