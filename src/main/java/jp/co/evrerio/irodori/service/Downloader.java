/*
 * Downloads sketch images in one of two ways and reports each stage to an optional ResultReceiver
 * with the codes declared here. It can fetch a single zip archive and extract it, or fetch a list
 * of single files. A Builder fills in one instance, and download() picks the mode from isZip. In
 * zip mode a HEAD request gives the size, a GET streams into tmp.zip under the destination, and
 * the archive is counted with ZipFile and then extracted with ZipInputStream. In raw mode each URL
 * gets its own HEAD and GET into the all_images folder. Both modes return true only after sending
 * COMPLETE_DOWNLOAD.
 */
package jp.co.evrerio.irodori.service;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class Downloader {

    /**
     * These are sent as result codes and mapped by DownloadReceiver. Their values differ from the
     * version check service's codes.
     */
    public static final int ON_READY_DOWNLOAD = 8382;
    public static final int UPDATE_PROGRESS = 8383;
    public static final int ERROR_FILE_SIZE = 8384;
    public static final int ERROR_CONNECTION = 8385;

    public static final int ON_READY_UNZIP = 8386;
    public static final int UPDATE_PROGRESS_UNZIP = 8387;
    public static final int ERROR_UNZIPPING = 8388;
    public static final int COMPLETE_DOWNLOAD = 8390;

    /**
     * The bundle key for both UPDATE_PROGRESS and UPDATE_PROGRESS_UNZIP.
     */
    public static final String ParamProgress = "progress";

    /**
     * All setters write into the one Downloader made in the constructor, and build() returns that
     * same object, so setters called after build() still change it.
     */
    public static class Builder {
        private Downloader downloader;

        public Builder() {
            downloader = new Downloader();
        }

        public Builder urlToDownload(String urlToDownload) {
            downloader.urlToDownload = urlToDownload;
            return this;
        }

        public Builder destDirPath(String destDirPath) {
            downloader.destDirPath = destDirPath;
            return this;
        }

        public Builder receiver(ResultReceiver receiver) {
            downloader.receiver = receiver;
            return this;
        }

        /**
         * Decides which input is required: zip mode needs urlToDownload, raw mode needs
         * urlToDownloadList, and both need destDirPath.
         */
        public Builder isZip(boolean isZip){
            downloader.isZip = isZip;
            return this;
        }

        public Builder urlToDownloadList(List<String> urlToDownloadList){
            downloader.urlToDownloads = urlToDownloadList;
            return this;
        }

        public Downloader build() {
            return downloader;
        }
    }

    private String urlToDownload;
    private String destDirPath;
    private String tmpFilePath;
    private boolean isZip;
    private List<String> urlToDownloads;
    private ResultReceiver receiver;


    /**
     * Returns false after sending an error code. A RuntimeException is thrown instead when the
     * mode's required fields are null.
     */
    public boolean download(){
        return isZip ? downloadZip() : downloadRaw();
    }

    private boolean downloadZip() {
        int count;
        long total = 0;
        tmpFilePath = destDirPath + File.separator + "tmp.zip";

        // The receiver is not checked here, because every send is guarded by a null check.
        if (urlToDownload == null || destDirPath == null) {
            throw new RuntimeException("DownloadService must contains url, tmpPath, receiver.");
        }

        try {
            URL url = new URL(urlToDownload);

            // The HEAD request supplies the content length, which is the divisor for byte progress
            // below.
            HttpURLConnection connHead = (HttpURLConnection) url.openConnection();
            connHead.setRequestMethod("HEAD");
            connHead.connect();

            int fileLength = 0;
            if (connHead.getResponseCode() == HttpURLConnection.HTTP_OK) {
                fileLength = connHead.getContentLength();
            }
            connHead.disconnect();

            // A non-200 HEAD response leaves fileLength at 0, so it ends here with ERROR_FILE_SIZE
            // before any GET.
            if (fileLength == 0) {
                Log.d("DownloadService", "file size zero.");
                sendToReceiver(ERROR_FILE_SIZE);
                return false;
            }

            sendToReceiver(ON_READY_DOWNLOAD);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();

            int responseCode = conn.getResponseCode();
            // Both 200 and 206 (partial content) are accepted.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                Log.d("DownloadService", "Failed to connect.");
                sendToReceiver(ERROR_CONNECTION);
                return false;
            }

            InputStream input = new BufferedInputStream(conn.getInputStream());
            OutputStream output = new FileOutputStream(tmpFilePath);

            byte data[] = new byte[1024];

            while ((count = input.read(data)) != -1) {
                total += count;

                // total is a long, so total * 100 does not overflow for large files. With
                // fileLength 2048, the first 1024-byte read gives 50. A progress message is sent
                // for every chunk read.
                int prog = (int)(total * 100 / fileLength);
                sendToReceiverProgress(UPDATE_PROGRESS, prog);

                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
            conn.disconnect();

        } catch (IOException e) {
            e.printStackTrace();
            sendToReceiver(ERROR_CONNECTION);
            return false;
        }

        // 100 is sent once the stream ends, whatever the last chunk's computed value was.
        sendToReceiverProgress(UPDATE_PROGRESS, 100);

        try {
            // ZipFile is used only to count entries for the unzip percentage. The count includes
            // directory entries, while unzipCount below grows only for file entries.
            ZipFile zipFile = new ZipFile(tmpFilePath);
            int unzipFileCount = zipFile.size();
            int unzipCount = 0;

            Log.v("DownloadService", "Unzipping file count" +unzipFileCount+"");
            // An empty archive is reported as ERROR_UNZIPPING, and tmp.zip is left in place.
            if (unzipFileCount == 0) {
                sendToReceiver(ERROR_UNZIPPING);
                return false;
            }

            FileInputStream inputStream = new FileInputStream(tmpFilePath);
            ZipInputStream zipStream = new ZipInputStream(inputStream);
            ZipEntry ze;
            byte[] buffer = new byte[1024];

            sendToReceiver(ON_READY_UNZIP);
            int index = 0;

            while ((ze = zipStream.getNextEntry()) != null) {
                Log.v("DownloadService", "Unzipping " + ze.getName());

                String zFileName = ze.getName();
                // Takes the top-level name: "all_images/a.png" gives "all_images", and "a.png"
                // stays "a.png".
                int slashPos = zFileName.indexOf("/");
                String checkFileName = "";
                if ( slashPos == -1 ) {
                    checkFileName = zFileName;
                } else {
                    checkFileName = zFileName.substring(0, slashPos);
                }

                Log.v("DownloadService", "Unzipping check file name: "+checkFileName);

                // AdHoc:ZipFileの中でファイル名が決め打ちになるのでここで保存ディレクトリ分を調整できるようにする
                if ( index == 0 ) {
                    // Only the first entry is checked. If its top folder is not all_images, the
                    // destDirPath field itself becomes destDirPath/all_images, so either way the
                    // files end up under all_images. Because the field is changed, a second call
                    // on the same instance would nest one level deeper.
                    if ( !checkFileName.equals("all_images") ) {
                        destDirPath = destDirPath + File.separator + "all_images";
                        checkDir(destDirPath);
                    }
                }

                index++;
                String destPath = destDirPath + File.separator + zFileName;

                Log.v("DownloadService", "Unzipping path: "+destPath);

                // Skip entries that would be extracted outside the destination directory
                if (!new File(destPath).getCanonicalPath()
                        .startsWith(new File(destDirPath).getCanonicalPath() + File.separator)) {
                    continue;
                }

                // checkDir creates only the last path level. A file whose parent folder does not
                // exist yet fails to open, and the catch below then reports ERROR_UNZIPPING.
                if (ze.isDirectory()) {
                    checkDir(destPath);
                } else {

                    FileOutputStream fOut = new FileOutputStream(destPath);
                    BufferedOutputStream bufOut = new BufferedOutputStream(fOut);

                    int read;

                    while ((read = zipStream.read(buffer)) != -1) {
                        bufOut.write(buffer, 0, read);
                    }

                    zipStream.closeEntry();
                    bufOut.close();
                    fOut.close();

                    unzipCount += 1;
                    // For example, with 40 entries the 10th file written gives 25.
                    int prog = unzipCount * 100 / unzipFileCount;
                    sendToReceiverProgress(UPDATE_PROGRESS_UNZIP, prog);
                }
            }

            zipStream.close();

        } catch (Exception e) {
            // Any failure while counting or extracting goes here, and the delete below is skipped,
            // so tmp.zip stays.
            sendToReceiver(ERROR_UNZIPPING);
            e.printStackTrace();
            return false;
        }

        // The temporary archive is removed only after a complete extraction.
        File tmpFile = new File(tmpFilePath);
        if (tmpFile.exists()) {
            tmpFile.delete();
        }

        sendToReceiver(COMPLETE_DOWNLOAD);
        return true;
    }


    private boolean downloadRaw(){
        if (urlToDownloads == null || destDirPath == null) {
            throw new RuntimeException("DownloadService must contains urls, tmpPath, receiver.");
        }

        sendToReceiver(ON_READY_DOWNLOAD);
        // Unlike checkDir, mkdirs also creates missing parent folders.
        new File(destDirPath + File.separator + "all_images").mkdirs();
        int downloadFileCount = 0;
        int downloadAllCount = urlToDownloads.size();

        for (String urlString : urlToDownloads) {
            int count;
            long total = 0;

            File file = new File(urlString);
            // The output name is the last path segment of the URL, so ".../images/cat.png" is
            // saved as all_images/cat.png.
            String fileName = file.getName();

            String destPath = destDirPath + File.separator + "all_images" + File.separator + fileName;

            try {
                URL url = new URL(urlString);

                HttpURLConnection connHead = (HttpURLConnection) url.openConnection();
                connHead.setRequestMethod("HEAD");
                connHead.connect();

                int fileLength = 0;
                if (connHead.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    fileLength = connHead.getContentLength();
                }
                connHead.disconnect();

                // A file whose HEAD gives no length is skipped without an error code and without
                // counting it, so the final progress then stays below 100.
                if (fileLength == 0) {
                    Log.d("DownloadService", "file size zero.");
                    continue;
                }

                url = new URL(urlString);
                Log.d("DownloadService", "Download file : " + urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.connect();

                int responseCode = conn.getResponseCode();
                // A single failed GET ends the whole list with ERROR_CONNECTION, and files already
                // written stay.
                if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                    Log.d("DownloadService", "Failed to connect.");
                    sendToReceiver(ERROR_CONNECTION);
                    return false;
                }

                InputStream input = new BufferedInputStream(conn.getInputStream());
                OutputStream output = new FileOutputStream(destPath);
                Log.d("DownloadService", "Download file output : " + destPath);

                byte data[] = new byte[1024];

                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                conn.disconnect();

            } catch (IOException e) {
                e.printStackTrace();
                sendToReceiver(ERROR_CONNECTION);
                return false;
            }
            downloadFileCount++;
            // Integer percentage of the list done: after 3 of 8 files it is 37.
            int prog = downloadFileCount * 100 / downloadAllCount;
            sendToReceiverProgress(UPDATE_PROGRESS, prog);
        }
        sendToReceiver(COMPLETE_DOWNLOAD);
        return true;
    }


    /**
     * Does nothing when no receiver was set; progress goes in a Bundle under ParamProgress.
     */
    private void sendToReceiverProgress(int progressCode, int progress) {
        if (receiver != null) {
            Bundle resultData = new Bundle();
            resultData.putInt(ParamProgress, progress);
            receiver.send(progressCode, resultData);
        }
    }

    private void sendToReceiver(int resultCode) {
        if (receiver != null) {
            receiver.send(resultCode, null);
        }
    }

    /**
     * mkdir makes only one level, and its result is not checked.
     */
    private void checkDir(String dirName) {
        File dir = new File(dirName);
        if (!dir.isDirectory()) {
            dir.mkdir();
        }
    }



}
