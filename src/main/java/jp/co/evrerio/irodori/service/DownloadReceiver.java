/*
 * Turns result codes from SketchVersionCheckService and Downloader into calls on a
 * DownloadProgressCallback. Both senders post to the same receiver, and their codes use different
 * values, so one switch can tell the version check stages apart from the download and unzip
 * stages. Calls arrive through ResultReceiver on the Handler given to the constructor. The
 * callback may be null, and every case checks for that. Codes not listed are ignored.
 */
package jp.co.evrerio.irodori.service;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * The lint warning about a missing CREATOR is suppressed. The parceled form is ResultReceiver's
 * own, which forwards send calls back to this instance.
 */
@SuppressLint("ParcelCreator")
public class DownloadReceiver extends ResultReceiver {

    private DownloadProgressCallback callback;

    public DownloadReceiver(Handler handler, DownloadProgressCallback callback) {
        super(handler);
        this.callback = callback;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // resultData is read only in cases whose sender attaches a Bundle. The start, ready, error
        // and complete codes are sent with a null bundle.
        super.onReceiveResult(resultCode, resultData);

        switch (resultCode) {
            case SketchVersionCheckService.ON_START_CHECK:
                if (callback != null) {
                    callback.OnStartCheck();
                }
                break;
            case SketchVersionCheckService.ON_COMPLETE_CHECK:
                // True when the server's catalogue version is higher than the stored one. It is
                // false when the JSON request failed.
                boolean update = resultData.getBoolean(SketchVersionCheckService.ParamToUpdate);
                if (callback != null) {
                    callback.OnCompleteCheck(update);
                }
                break;
            case Downloader.ON_READY_DOWNLOAD:
                if (callback != null) {
                    callback.OnReadyToDownload();
                }
                break;
            case Downloader.UPDATE_PROGRESS:
                // A percentage from 0 to 100. In zip mode it follows bytes received; in raw mode
                // it follows files finished.
                int progress = resultData.getInt(Downloader.ParamProgress);
                if (callback != null) {
                    callback.OnProgress(progress);
                }
                break;
            case Downloader.ERROR_FILE_SIZE:
                if (callback != null) {
                    callback.OnErrorDownloadFile();
                }
                break;
            case Downloader.ERROR_CONNECTION:
                if (callback != null) {
                    callback.OnErrorConnection();
                }
                break;
            case Downloader.ON_READY_UNZIP:
                if (callback != null) {
                    callback.OnReadyToUnzip();
                }
                break;
            case Downloader.UPDATE_PROGRESS_UNZIP:
                // The unzip progress uses the same bundle key as the download progress.
                int progressUnzip = resultData.getInt(Downloader.ParamProgress);
                if (callback != null) {
                    callback.OnProgressUnzip(progressUnzip);
                }
                break;
            case Downloader.ERROR_UNZIPPING:
                if (callback != null) {
                    callback.OnErrorUnzip();
                }
                break;
            case Downloader.COMPLETE_DOWNLOAD:
                if (callback != null) {
                    callback.OnComplete();
                }
                break;
        }
    }

    /**
     * In a zip run the usual order is start, complete check, ready to download, progress up to
     * 100, ready to unzip, unzip progress, then complete. A raw run skips the unzip steps. Any
     * error call ends the sequence without OnComplete.
     */
    public interface DownloadProgressCallback {
        void OnStartCheck();

        void OnCompleteCheck(boolean update);

        void OnReadyToDownload();

        void OnProgress(int progress);

        void OnErrorDownloadFile();

        void OnErrorConnection();

        void OnReadyToUnzip();

        void OnProgressUnzip(int progress);

        void OnErrorUnzip();

        void OnComplete();
    }
}
