package org.velvolor.sportapp.classes;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain GET downloads into a file, off the main thread.
 */
public class Downloader {

    /**
     * The listener is called on the main thread. The file is replaced only by a complete download.
     */
    public static void DownloadFile(final String url, final File dest, final SportApp.DownloadFileListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean success = download(url, dest);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (success)
                            listener.onSuccess();
                        else
                            listener.onFailed();
                    }
                });
            }
        }).start();
    }

    /**
     * Blocking: the bytes go to a temporary file renamed to dest once complete, so concurrent
     * downloads of one URL never leave a torn file.
     */
    static boolean download(String url, File dest) {
        File part = new File(dest.getPath() + "." + Thread.currentThread().getId() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(HttpRequest.serverUrl(url)).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            if (connection.getResponseCode() / 100 != 2)
                return false;

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
            return part.renameTo(dest);
        } catch (IOException e) {
            return false;
        } finally {
            part.delete();
            if (connection != null)
                connection.disconnect();
        }
    }
}
