/*
 * Downloads the file named by the URL extra into the PDF cache directory, under the md5 of the
 * URL. A cached copy is reused until it is older than the cache interval. A non-cancelable
 * progress dialog is shown while downloading. onCreate reads the extras, then download() runs,
 * then the Downloader callback calls downloadFinished(), then openFile(). The file then opens in
 * the MuPDF DocumentActivity or in WebViewActivity, or the activity simply finishes. Every error
 * shows a modal alert, and its OK button can finish the activity. Subclasses replace download()
 * but reuse the dialogs and downloadFinished().
 */
package org.velvolor.sportapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.artifex.mupdf.viewer.DocumentActivity;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.commons.io.FilenameUtils;
import org.velvolor.sportapp.classes.Downloader;
import org.velvolor.sportapp.classes.FileCache;
import org.velvolor.sportapp.classes.PdfCache;
import org.velvolor.sportapp.classes.SportApp;
import org.velvolor.sportapp.classes.SportAppApplication;

public class DownloadFileActivity extends Activity {

    public static final String extraFileUrl = "DL_FILE_URL";             // URL of the file (must be given)
    public static final String extraFileTitle = "DL_FILE_TITLE";         // title of the file
    /**
     * Maximum age in milliseconds of a cached file, compared with its last-modified time.
     */
    public static final String extraCacheInterval = "DL_FILE_CACHE_TIME";
    /**
     * OPEN_PDF opens the MuPDF viewer; OPEN_NONE only downloads and finishes; any other value
     * opens the web view.
     */
    public static final String extraOpenFileType = "DL_FILE_OPEN_TYPE";
    public static final String extraCacheFile = "DL_FILE_CACHE";         // allow caching file
    public static final String extraNeedDownloadButton = "DL_NEED_DL_BUTTON";
    public static final String extraPdfName = "DL_PDF_NAME";

    public static final int OPEN_NONE = 0;
    public static final int OPEN_PDF = 1;

    /**
     * Self-reference used inside anonymous callbacks and by subclasses to reach showError and
     * finish.
     */
    protected DownloadFileActivity mContext;

    protected ProgressDialog progressDialog;

    protected File cacheDir;
    protected String fileUrl;
    protected String fileName;
    protected String title;
    protected String fileExt;
    protected String pdfName;
    /**
     * The default works out to 30*24*60*60*500 = 1,296,000,000 ms, which is 15 days and still fits
     * in an int.
     */
    protected int cacheInterval = 30 * 24 * 60 * 60 * 500;
    protected int openType = OPEN_NONE;
    protected boolean cacheFile = true;
    protected boolean needDownloadButton;
    protected File downloadedFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        cacheDir = PdfCache.getInstance().getCacheDirectory();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // get url of the file from intent
        final Intent intent = getIntent();
        fileUrl = intent.getStringExtra(extraFileUrl);
        openType = intent.getIntExtra(extraOpenFileType, OPEN_NONE);
        cacheFile = intent.getBooleanExtra(extraCacheFile, true);
        title = intent.getStringExtra(extraFileTitle);
        cacheInterval = intent.getIntExtra(extraCacheInterval, cacheInterval);
        needDownloadButton = intent.getBooleanExtra(extraNeedDownloadButton, false);
        pdfName = intent.getStringExtra(extraPdfName);

        // A missing or empty URL stops here; the alert finishes the activity on OK, and no
        // download starts.
        if (fileUrl == null || (fileUrl != null && fileUrl.isEmpty())) {
            showError(R.string.download_no_file_given, true);
            return;
        }

        fileExt = FilenameUtils.getExtension(fileUrl);
        if (cacheFile)
            fileName = FilenameUtils.getBaseName(fileUrl);

        download();
    }

    @Override
    protected void onResume() {
        super.onResume();

        SportAppApplication app = (SportAppApplication)getApplication();
        app.trackScreenName(this, "Web View Screen");
        app.trackUserProperty("webViewUrl", fileUrl);
    }

    protected void download() {
        // The cache name depends only on the URL, so the same URL always maps to the same file,
        // whatever its extension.
        final String cacheFileName = SportApp.md5(fileUrl);
        downloadedFile = new File(cacheDir.getAbsolutePath() + "/" + cacheFileName);

        Boolean needsDownload = downloadedFile.exists() == false;

        if (!needsDownload) {
            Long timeNow = System.currentTimeMillis();
            // an expired cache file, or any copy when caching is not allowed, is removed and
            // fetched again
            if (!cacheFile || ((timeNow - downloadedFile.lastModified()) > cacheInterval)) {
                downloadedFile.delete();
                needsDownload = true;
            }
        }

        if (needsDownload) {
            // show progress bar
            if (progressDialog != null) {
                progressDialog.show();
            }

            // Failure shows the generic download error, which finishes the activity; success goes
            // through the same existence check as a cache hit.
            Downloader.DownloadFile(fileUrl, downloadedFile, new SportApp.DownloadFileListener() {
                @Override
                public void onSuccess() {
                    downloadFinished();
                }

                @Override
                public void onFailed() {
                    mContext.showError(true);
                }
            });
        } else {
            // Cache hit: no progress dialog is shown and the file is opened at once.
            downloadFinished();
        }
    }

    protected void downloadFinished() {
        // Even after a reported success, a missing file is treated as a failure.
        if (downloadedFile.exists()) {
            if (openType != OPEN_NONE)
                openFile();
            else
                mContext.finish();
        } else {
            showError(true);
        }
    }

    protected void showError(boolean terminate) {
        showError(R.string.download_error_file, terminate);
    }

    /**
     * Dismisses any progress dialog first. The alert cannot be cancelled, so the user must press
     * OK, and terminate decides whether that also finishes the activity.
     */
    protected void showError(int strId, final boolean terminate) {
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
        ad.setMessage(getString(strId));

        ad.setCancelable(false);
        ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (terminate)
                    mContext.finish();
            }
        });

        ad.show();
    }

    /**
     * Like showError, but OK runs the given callable and drops any exception it throws; the
     * activity is never finished here.
     */
    protected void showSimpleMessage(int strId, final Callable func) {
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
        ad.setMessage(getString(strId));

        ad.setCancelable(false);
        ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    func.call();
                } catch (Exception ignored) {
                }
            }
        });

        ad.show();
    }

    private void openFile() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        switch (openType) {
            case OPEN_PDF:
                showPdf();
                break;
            default:
                openFileDefault();
        }
    }

    public void showPdf() {
        // Finishing before launching the viewer keeps this activity off the back stack, so Back
        // from the PDF returns to the caller.
        finish();

        // start muPDF library, on a copy under the readable name when one is given
        File file = this.downloadedFile;
        if (pdfName != null) {
            try {
                file = FileCache.copy(this, file, pdfName);
            } catch (IOException ignored) {
            }
        }
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(this, DocumentActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(intent);
    }

    private void openFileDefault() {
        Intent intent = new Intent(mContext, WebViewActivity.class);
        intent.putExtra("url", downloadedFile.toURI().toString());

        // specify title of webView if set
        if (title != null)
            intent.putExtra("title", title);

        startActivity(intent);
        mContext.finish();
    }
}
