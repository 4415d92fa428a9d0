/*
 * Variant of the download screen for schedule files. It always downloads again when any network
 * reports a connection, whatever the cache age. When offline it falls back to the last cached copy
 * after telling the user. When offline with no cached copy, it shows an error and finishes.
 */
package org.velvolor.sportapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.util.concurrent.Callable;

import org.velvolor.sportapp.classes.Downloader;
import org.velvolor.sportapp.classes.SportApp;

public class DownloadScheduleFileActivity extends DownloadFileActivity {

    @Override
    protected void download() {
        String cacheFileName = SportApp.md5(fileUrl);
        downloadedFile = new File(cacheDir.getAbsolutePath() + "/" + cacheFileName);

        if (IsInternetReachable()) {
            // show progress bar
            if (progressDialog != null) {
                progressDialog.show();
            }

            Downloader.DownloadFile(fileUrl, downloadedFile, new SportApp.DownloadFileListener() {
                @Override
                public void onSuccess() {
                    downloadFinished();
                }

                @Override
                public void onFailed() {
                    // A failed download deletes the cached file, so a later offline visit finds no
                    // copy and shows the no-cache error.
                    downloadedFile.delete();
                    mContext.showError(R.string.schedule_download_failed, true);
                }
            });
        } else {
            if (downloadedFile.exists()) {
                // The offline notice is shown first; the cached copy is opened only after the user
                // presses OK.
                showSimpleMessage(R.string.schedule_download_offline, new Callable() {
                    @Override
                    public Object call() throws Exception {
                        downloadFinished();
                        return true;
                    }
                });
            } else {
                showError(R.string.schedule_download_offline_no_cache, true);
            }
        }
    }

    /**
     * Counts as reachable if any network reports CONNECTED; this does not test whether a server
     * actually answers. A null service or a null network array gives false.
     */
    boolean IsInternetReachable() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // test for connection
        if (cm != null) {
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();

            if (netInfo != null) {
                boolean isConnected = false;
                for (NetworkInfo ni : netInfo)
                    if (ni.getState() == NetworkInfo.State.CONNECTED)
                        isConnected = true;
                return isConnected;
            }
        }
        return false;
    }

}
