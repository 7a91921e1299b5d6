/*
 * Checks the server's sketch catalogue and brings the local sketches up to date. Each intent
 * fetches a JSON catalogue and compares its version with the stored download version. When the
 * catalogue is newer it updates the category database and downloads the images through Downloader.
 * A ResultReceiver passed in the intent, if present, gets this service's check codes and then
 * Downloader's codes. The number of new sketches decides between a zip download and single files.
 * The stored version moves forward only when the download succeeds.
 */
package jp.co.evrerio.irodori.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.FileIO;
import jp.co.evrerio.irodori.helper.FileUtil;
import jp.co.evrerio.irodori.model.Category;
import jp.co.evrerio.irodori.model.Sketch;
import jp.co.evrerio.irodori.network.CategoryParser;
import jp.co.evrerio.irodori.network.HttpClientBase;
import jp.co.evrerio.irodori.network.JsonCategory;
import jp.co.evrerio.irodori.network.UpdateFiles;
import jp.co.mirezo.ezsql.Connection;

import org.json.JSONObject;

public class SketchVersionCheckService extends IntentService {

    //個別rawファイルのダウンロード or zip取得のためのボーダー(件数)
    public static final int MAX_DOWNLOAD_FILE_SIZE_BY_RAW = 10;

    /**
     * The intent extra key for the optional ResultReceiver; every send below checks it for null.
     */
    public static final String ParamDownloadReceiver = "param_receiver";
    /**
     * These values are kept apart from Downloader's codes, so one DownloadReceiver can handle both
     * sets.
     */
    public static final int ON_START_CHECK = 7382;

    public static final String ParamToUpdate = "param_to_update";
    public static final int ON_COMPLETE_CHECK = 7383;

    /**
     * Set anew for each intent and kept in a field, so the JSON callback and handleData can reach
     * it.
     */
    private ResultReceiver receiver;

    public SketchVersionCheckService() {
        super("SketchVersionCheckService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        receiver = intent.getParcelableExtra(ParamDownloadReceiver);
        if (receiver != null) {
            receiver.send(ON_START_CHECK, null);
        }
        try {

            HttpClientBase.GetResultJson callback = new HttpClientBase.GetResultJson() {
                @Override
                public void onResponseJson(JSONObject data) {
                    handleData(data);
                }
                @Override
                public void onFailure() {
                    if (receiver != null) {
                        Bundle resultData = new Bundle();
                        resultData.putBoolean(ParamToUpdate, false);
                        receiver.send(ON_COMPLETE_CHECK, resultData);
                    }
                }

            };

            new HttpClientBase().getJson(BuildConfig.SERVER_URL + "/text/irodori_sb/irodori.json", callback);


        } catch (Exception e) {
            // An exception that reaches this point is only printed, and no completion code is
            // sent.
            e.printStackTrace();
        }
    }

    private void handleData(JSONObject data) {
        final int fileCheckVer = AppPreference.getDownloadSketchVersion(getApplicationContext());
        Log.d(SketchVersionCheckService.class.getSimpleName(), "app version: " + fileCheckVer);

        CategoryParser parser = new CategoryParser(data);
        // The update runs only when the stored version is strictly lower: stored 3 with server 4
        // updates, while stored 4 with server 4 does not.
        boolean toUpdate = (fileCheckVer < parser.getVersion());

        // Completion is sent before the database update and download, so a receiver that learns
        // update=true then gets Downloader's events.
        if (receiver != null) {
            Bundle resultData = new Bundle();
            resultData.putBoolean(ParamToUpdate, toUpdate);
            receiver.send(ON_COMPLETE_CHECK, resultData);
        }

        if (toUpdate) {
            List<JsonCategory> cs = parser.getCategories();
            Category dao = new Category(Connection.getInstance());
            List<Sketch> newSketches = dao.updateAll(getApplicationContext(), cs);

            String destLoc = FileIO.getInstance(getApplicationContext()).getSketchFolder();

            // More than 10 new sketches selects the zip archive; exactly 10 still downloads single
            // files.
            boolean zipDownload = (newSketches.size() > MAX_DOWNLOAD_FILE_SIZE_BY_RAW);

            Downloader.Builder builder = new Downloader.Builder()
                    .isZip(zipDownload)
                    .destDirPath(destLoc);

            if (zipDownload) {
                String urlToDownload = BuildConfig.SERVER_URL + "/text/irodori_sb/all_images.zip";
                builder.urlToDownload(urlToDownload);
            } else {
                List<String> downloadUrls = new ArrayList<>();
                for (Sketch s : newSketches) {
                    String u = BuildConfig.SERVER_URL + "/text/irodori_sb/images/" + FileUtil.addPNGFormat(s.getSketchFileName());
                    downloadUrls.add(u);
                }

                // Also download sketches listed as updated in versions newer than the last checked one
                ArrayList<UpdateFiles> updateFileList = parser.getUpdateFiles();

                // This list is used only in raw mode. Entries newer than the stored version add
                // their sketches' image URLs, ids missing from the database are skipped, and
                // contains() prevents duplicates. With stored version 3, entries at versions 4 and
                // 5 are used and one at 3 is not.
                for (int i = 0; i < updateFileList.size(); i++) {
                    if (fileCheckVer < updateFileList.get(i).getVersion()) {
                        for (int j = 0; j < updateFileList.get(i).getSketchIds().length; j++) {
                            // Builds the filter as sketch_id=<id> from each listed id.
                            String where = String.format("%s=%s", "sketch_id", updateFileList.get(i).getSketchIds()[j]);
                            Sketch sketch = new Sketch(Connection.getInstance());
                            ArrayList<Sketch> sVo = sketch.setWhere(where).fetchAll();
                            if ( sVo.size() == 0 ) {
                                continue;
                            }
                            String addUrl = BuildConfig.SERVER_URL + "/text/irodori_sb/images/" + FileUtil.addPNGFormat(sVo.get(0).getSketchFileName());
                            if ( !downloadUrls.contains(addUrl) ) {
                                downloadUrls.add(addUrl);
                            }
                        }
                    }
                }

                builder.urlToDownloadList(downloadUrls);
            }

            // Downloader also runs without a receiver, since its sends are guarded.
            if (receiver != null) {
                builder.receiver(receiver);
            }

            boolean downloadCompleted = builder.build().download();

            Log.d(SketchVersionCheckService.class.getSimpleName(), "Download completed? (" + downloadCompleted + ")");

            // If the download fails, the stored version stays behind the server's, so the next
            // check tries the same update again.
            if (downloadCompleted) {
                AppPreference.setDownloadSketchVersion(getApplicationContext(), parser.getVersion());
            }
        }

        // Both values are stored after every parsed response, whether or not an update or download
        // took place.
        AppPreference.setAppUsed28DaysAgo(getApplicationContext());
        AppPreference.setDownloadCheckTimestamp(getApplicationContext(), new Date().getTime());

    }

}
