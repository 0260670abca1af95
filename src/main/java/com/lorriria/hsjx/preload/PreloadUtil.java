/*
 * Downloads a game's resource zip, unpacks it under app-specific external storage and returns the
 * local HTML entry file name. preloadGame chooses between reuse and download. If the stored zip
 * URL matches and the game directory exists, it reports success at once on the calling thread.
 * Otherwise it wipes the cache, downloads on a new thread, unzips next to the archive and records
 * the zip URL. Results arrive through PreloadCallback.downloadFinish, which may run on that worker
 * thread. zipUrl, localDir and the callback are instance fields that preloadGame sets and unzip
 * reads later, so a second call on the same instance overwrites what a running download will use.
 */
package com.lorriria.hsjx.preload;

import android.content.Context;
import android.util.Log;

import com.lorriria.hsjx.util.LogUtil;
import com.lorriria.hsjx.util.SPUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PreloadUtil {
    private final String TAG = PreloadUtil.class.getSimpleName();
    /**
     * This is only a default. Each preloadGame call replaces it with the external files dir plus
     * egretGame/hsjx/, ending in a separator.
     */
    public static String preloadPath = "/sdcard/egretGame/hsjx/";
    /**
     * Accumulator shared by both loopDir overloads.
     */
    private StringBuffer mStringBuffer;
    private PreloadCallback mPreloadCallback;
    private Context mContext;
    /**
     * Kept so that unzip, running later on the worker thread, can record it once extraction
     * succeeds.
     */
    private String zipUrl;
    /**
     * Game cache directory built from preloadPath and the game URL. unzip lists it to find the
     * entry HTML.
     */
    private String localDir;
    /**
     * SPUtil key holding the zip URL of the last successful extraction.
     */
    private final String ZIP_URL = "zipUrl";

    public PreloadUtil(Context context) {
        mContext = context;
    }

    /**
     * 资源预加载 缓存到 本地
     *
     * @param zipUrl  压缩包 下载地址
     * @param gameUrl 游戏地址，用于生成本地缓存目录
     */
    public void preloadGame(String zipUrl, String gameUrl, PreloadCallback preLoadCallback) {
        preloadPath = mContext.getExternalFilesDir("egretGame").getPath() + File.separator + "hsjx" + File.separator;
        Log.d(TAG, "preloadPath: " + preloadPath);
        File localFilePath = new File(preloadPath);
        if (!localFilePath.exists()) localFilePath.mkdirs();
         this.zipUrl = zipUrl;
        mPreloadCallback = preLoadCallback;
        // localDir ends with a slash, which downloadGameRes relies on when it appends the archive
        // name.
        localDir = preloadPath + getFileDirByUrl(gameUrl);
        boolean isExist = checkVersionExist(zipUrl, localDir);
        if (isExist) {//已经存在
            String index = getIndexHtml(localDir);
            if (mPreloadCallback != null) {
                mPreloadCallback.downloadFinish(true, "已经存在了ZIP包了啊", index);
            }
        } else {
            // A new zip URL deletes everything under preloadPath, including other game
            // directories, before this game's directory is created again.
            deleteCache();
            File file = new File(localDir);
            if (!file.exists()) file.mkdirs();
            downloadGameRes(zipUrl, localDir);
        }
    }

    /**
     * Returns only the name, not the path, of the first direct child file whose name contains
     * html, in listFiles order. Subdirectories are not searched, and index-google.html is returned
     * when nothing matches.
     */
    public String getIndexHtml(String path) {
        File file = new File(path);
        File[] files = file.listFiles();
        for (File file1 : files) {
            if (file1.isFile() && file1.getName().contains("html")) {
                return file1.getName();
            }
        }
        return "index-google.html";
    }

    public void deleteCache() {
        File file = new File(preloadPath);
        deleteDirWihtFile(file);
    }

    /**
     * 是否已经存在
     *
     * @param zipUrl
     * @param absoluteDir
     * @return 已经存在 返回true 无缓存 false
     */
    private boolean checkVersionExist(String zipUrl, String absoluteDir) {
        String url = SPUtil.getInstance(mContext).getString(ZIP_URL);
        // Both checks are needed. A matching URL is not enough if the directory is gone, and an
        // existing directory with a different URL means a new version.
        if (zipUrl.equals(url) && new File(absoluteDir).isDirectory()) {
            LogUtil.i(TAG, "sp:zip已经存在");
            return true;
        } else {
            return false;
        }
    }

    private static String getFileDirByUrl(String h5Gameurl) {
        int ix = h5Gameurl.lastIndexOf('/');
        String fileDir = h5Gameurl.substring(0, ix + 1);
        fileDir = fileDir.replaceFirst("://", "/");
        fileDir = fileDir.replace(":", "#0A");
        return fileDir;
    }

    private void downloadGameRes(String zipUrl, String absoluteDir) {
        //保存地址
        String[] urlPrefix = zipUrl.split("/");
        // The archive is named after the last path segment of zipUrl; for example, a URL ending in
        // res.zip is saved as absoluteDir + res.zip.
        String name = urlPrefix[urlPrefix.length - 1];
        String path = absoluteDir + name;
        final File file = new File(path);
        // An archive already at that path counts as finished and is not unzipped again.
        if (file.exists()) {
            LogUtil.i(TAG, "zip包已经存在");
            if (mPreloadCallback != null) {
                String index = getIndexHtml(absoluteDir);
                mPreloadCallback.downloadFinish(true, "zip包已经存在", index);
                }
            return;
        }
        Runnable loadZipRunnable = new Runnable() {
            @Override
            public void run() {
                // Only a failed download reports error.html here. unzip reports its own success or
                // failure.
                if (downRes(zipUrl, file)) {
                    unzip(file);
                } else {
                    if (mPreloadCallback != null) {
                        mPreloadCallback.downloadFinish(false, "", "error.html");
                    }
                }
            }
        };
        new Thread(loadZipRunnable).start();
    }

    private boolean downRes(String downloadUrl, File file) {
        FileOutputStream fos = null;
        InputStream is = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(downloadUrl);// 创建连接
            conn = (HttpURLConnection) url.openConnection();
            // Only HTTP 200 counts as success. Any other code, an exception, or a failure while
            // closing makes the method return false.
            if (conn.getResponseCode() == 200) {
                is = conn.getInputStream();// 获取输入流
                // The file is opened in append mode, so bytes are added after whatever it already
                // holds.
                fos = new FileOutputStream(file, true);// 创建输出流
                byte[] buf = new byte[4096];
                int ch = -1;
                while ((ch = is.read(buf)) != -1) {
                    fos.write(buf, 0, ch);
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    private void unzip(File file) {
        String strPathTmp = file.getParent() + "/";
        ZipInputStream zis = null;
        try {
            // Files are extracted into the archive's own directory. Its canonical path is compared
            // with each entry's canonical path, and an entry landing outside it aborts extraction
            // with an IOException.
            String baseCanonical = new File(strPathTmp).getCanonicalPath();
            FileInputStream fis = new FileInputStream(file.getAbsolutePath());
            zis = new ZipInputStream(new BufferedInputStream(fis));
            while (true) {
                ZipEntry ze = zis.getNextEntry();
                if (ze != null) {
                    try {
                        byte[] buffer = new byte[4096];
                        String entryName = ze.getName();
                        File fPath = new File(strPathTmp + entryName);
                        String entryCanonical = fPath.getCanonicalPath();
                        if (!entryCanonical.equals(baseCanonical)
                                && !entryCanonical.startsWith(baseCanonical + File.separator)) {
                            throw new IOException("Invalid zip entry: " + entryName);
                        }
                        // Entries ending in / are directories; they are created and have no data
                        // to copy.
                        if (entryName.endsWith("/")) {

                            fPath.mkdirs();
                            continue;
                        }

                        // Parent folders are created here because a file entry can come before, or
                        // without, its directory entry.
                        File parentPath = new File(fPath.getParent());
                        if (!parentPath.exists()) {
                            parentPath.mkdirs();
                        }
                        try (FileOutputStream fdos = new FileOutputStream(fPath)) {
                            BufferedOutputStream dest = new BufferedOutputStream(fdos, buffer.length);
                            int count = 0;
                            while ((count = zis.read(buffer, 0, buffer.length)) != -1) {
                                dest.write(buffer, 0, count);
                            }
                            dest.flush();
                            dest.close();
                        }
                    } catch (Exception e) {
                        // The first failing entry stops the whole extraction and reports failure.
                        // Files already written stay on disk, and the zip URL is not recorded.
                        if (mPreloadCallback != null) {
                            mPreloadCallback.downloadFinish(false, e.getMessage(), "error.html");
                        }
                        e.printStackTrace();
                        return;
                    }
                } else {
                    break;
                }
            }
            zis.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (mPreloadCallback != null) {
                mPreloadCallback.downloadFinish(false, e.getMessage(), "error.html");
            }
            return;
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Recording zipUrl here is what lets checkVersionExist reuse this directory on the next
        // preloadGame call.
        if (mPreloadCallback != null) {
            SPUtil.getInstance(mContext).putString(ZIP_URL, zipUrl);
            String index = getIndexHtml(localDir);
            mPreloadCallback.downloadFinish(true, "", index);
        }
    }


    /**
     * 遍历目录，获取目录下文件名称
     */
    public StringBuffer loopDir(String path) {
        File uploadFile = new File(path);
        // The shared buffer is reset so that each public call returns only this walk's names.
        mStringBuffer = new StringBuffer();
        loopDir(uploadFile);
        return mStringBuffer;
    }

    private void loopDir(File dir) {
        if (mStringBuffer == null) {
            mStringBuffer = new StringBuffer();
        }
        if (dir == null || !dir.exists() || !dir.isDirectory()) return;
        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.isFile())
                mStringBuffer.append(file.getName() + "\n");
            else if (file.isDirectory())
                loopDir(file);
        }
        // A directory's own name comes after its contents. For example, directory a holding file x
        // and subdirectory b with file y yields x, y, b, a, one per line, if listFiles returns x
        // first.
        mStringBuffer.append(dir.getName() + "\n");
    }

    public void deleteDirWihtFile(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            dir.delete();
            return;
        }
        // Children are removed first because File.delete only removes empty directories.
        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.isFile()) {
                file.delete(); // 删除所有文件
            } else if (file.isDirectory()) {
                deleteDirWihtFile(file); // 递规的方式删除文件夹
            }
        }
        dir.delete();// 删除目录本身
    }

    /**
     * success is false with error.html on a download or extraction failure. On success,
     * indexLocalGameUrl is the entry file name from getIndexHtml.
     */
    public interface PreloadCallback {
        void downloadFinish(boolean success, String msg, String indexLocalGameUrl);
    }
}
