/*
 * Downloads a URL to a local file with OkHttp and reports the result through a listener instead of
 * throwing. A single lazily created instance shares one OkHttpClient. download runs the request on
 * the calling thread and blocks it until the transfer ends. It streams the body into the target
 * file, reports the percent done each time it changes, and finishes with a success or failure
 * callback.
 */
package com.taptap.payment.shell;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class DownloadHelper {
    public interface OnDownloadListener {
        void onDownloadSuccess(String filePath);

        void onDownloading(int progress);

        void onDownloadFailed(int code, String msg);
    }

    private final OkHttpClient okHttpClient;

    private DownloadHelper() {
        okHttpClient = new OkHttpClient();
    }

    private static DownloadHelper instance;

    /**
     * Synchronized so that two threads calling for the first time at once cannot create two
     * instances.
     */
    public synchronized static DownloadHelper get() {
        if (instance == null) {
            instance = new DownloadHelper();
        }
        return instance;
    }

    private String getNameFromUrl(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    private String isExistDir(String saveDir) throws IOException {
        File downloadFile = new File(saveDir);
        if (!downloadFile.mkdirs()) {
            downloadFile.createNewFile();
        }
        return downloadFile.getAbsolutePath();
    }

    public void download(String url, final File file, final OnDownloadListener downloadListener) {
        final Request request = new Request.Builder().url(url).build();
        final Call call = okHttpClient.newCall(request);
        Response response = null;
        try {
            // A network error here is reported with code -1 and the exception message, and no file
            // is touched.
            response = call.execute();
        } catch (IOException e) {
            downloadListener.onDownloadFailed(-1, e.getMessage());
            return;
        }
        // Only status 200 counts as success, so other 2xx codes also fail. The response is closed
        // here because its body is never read.
        if (response.code() != 200) {
            downloadListener.onDownloadFailed(response.code(), response.message());
            response.close();
            return;
        }
        InputStream is = null;
        byte[] buf = new byte[8192];
        int len = 0;
        FileOutputStream fos = null;
        try {
            is = response.body().byteStream();
            long total = response.body().contentLength();
            // Any existing file is removed and missing parent folders are created before writing
            // starts.
            file.delete();
            File parent = file.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            fos = new FileOutputStream(file);
            long sum = 0;
            int progress = 0;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                sum += len;
                // Example: 4096 of 8192 bytes gives 50. contentLength is -1 when the size is
                // unknown, so progress is reported only when total is positive and the
                // whole-number percent has changed.
                int newProgress = (int) (sum * 1.0f / total * 100);
                if (total > 0 && newProgress != progress) {
                    progress = newProgress;
                    downloadListener.onDownloading(progress);
                }
            }
            fos.flush();
            // 下载完成
            downloadListener.onDownloadSuccess(file.getAbsolutePath());
        } catch (Exception e) {
            // Read and write errors are reported as code -1, and the partly written file stays in
            // place.
            downloadListener.onDownloadFailed(-1, e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
