/*
 * Launch flow in one direction: counters are updated, an optional sketch check and download runs,
 * then the information dialog data is fetched, then the next screen opens. Every callback of the
 * download receiver that ends the check goes through onSketchesChecked into loadInformation, so a
 * failed check or download never stops the launch. The progress dialog exists only on the
 * checkSketches path. loadInformation either shows the information dialog, whose destruction calls
 * onDestroyInfoDialog, or goes straight to startNextActivity.
 */
package jp.co.evrerio.irodori.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import jp.co.evrerio.common.gcm.GetAPI;
import jp.co.evrerio.common.gcm.Utility;
import jp.co.evrerio.common.gcm.WebAPI;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.fragment.InformationDialogFragment;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.model.Sketch;
import jp.co.evrerio.irodori.network.JsonInfoVersion;
import jp.co.evrerio.irodori.service.DownloadReceiver;
import jp.co.evrerio.irodori.service.SketchVersionCheckService;

/**
 * Launcher. Counts the launch, downloads the sketches when none exist yet or a check is due,
 * shows the information dialog when the server has a newer one, then opens the login screen
 * until the login process was done once, and the main screen after that.
 */
public class AppSplashActivity extends AppCompatActivity implements InformationDialogFragment.OnDestroyInfoDialogListener {

    /**
     * Created only in checkSketches; onSketchesChecked dismisses it and is reached only from that
     * path.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_splash);

        // These counters grow on every launch, including one started from a push notification
        // through OpeningActivity.
        AppPreference.incrementCountAdAppStarted(this);
        AppPreference.updateCurrentAppVersion(this);
        Utility.incrementBootCounter(this);

        // Recomputes the 28-day flag from the time of the last sketch check.
        AppPreference.setAppUsed28DaysAgo(this);
        // A check runs if any one condition holds: no sketch files yet, automatic updates on, or
        // the 28-day flag just computed is set. Otherwise the check is skipped entirely.
        if (!Sketch.areExistFiles(this) || AppPreference.getAutoUpdateSketches(this)
                || AppPreference.isAppUsed28DaysAgo(this)) {
            checkSketches();
        } else {
            loadInformation();
        }
    }

    /**
     * Runs the sketch version check and download; every way it ends leads to loadInformation.
     */
    private void checkSketches() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        // The receiver is built with a Handler created here on the main thread, so it is tied to
        // the main looper; the callbacks below touch the dialog.
        Intent intent = new Intent(this, SketchVersionCheckService.class);
        intent.putExtra(SketchVersionCheckService.ParamDownloadReceiver, new DownloadReceiver(new Handler(),
                new DownloadReceiver.DownloadProgressCallback() {

                    @Override
                    public void OnStartCheck() {
                        // The dialog appears only once the service reports that the check has
                        // started, not when this method runs.
                        progressDialog.setMessage(getString(R.string.check_to_download));
                        progressDialog.show();
                    }

                    @Override
                    public void OnCompleteCheck(boolean update) {
                        // With an update the download follows and ends in another callback.
                        if (!update) {
                            onSketchesChecked();
                        }
                    }

                    @Override
                    public void OnReadyToDownload() {
                        // The same dialog is reused; only its message changes from checking to
                        // downloading.
                        progressDialog.setMessage(getString(R.string.downloading_sketches));
                    }

                    @Override
                    public void OnProgress(int progress) {
                    }

                    @Override
                    public void OnErrorDownloadFile() {
                        // Download, connection and unzip errors all continue the launch as if the
                        // check had finished; the sketches already on the device stay in use.
                        onSketchesChecked();
                    }

                    @Override
                    public void OnErrorConnection() {
                        onSketchesChecked();
                    }

                    @Override
                    public void OnReadyToUnzip() {
                    }

                    @Override
                    public void OnProgressUnzip(int progress) {
                    }

                    @Override
                    public void OnErrorUnzip() {
                        onSketchesChecked();
                    }

                    @Override
                    public void OnComplete() {
                        // The normal end after a download and unzip.
                        onSketchesChecked();
                    }
                }));
        startService(intent);
    }

    private void onSketchesChecked() {
        // Safe to call here because every caller is a receiver callback set up after
        // progressDialog was created.
        progressDialog.dismiss();
        loadInformation();
    }

    /**
     * Fetches the dialog data. A newer info_version than the one stored is shown once; otherwise,
     * or when the fetch fails, the next screen opens at once.
     */
    private void loadInformation() {
        GetAPI api = new GetAPI(this, null);
        api.setOnPostListener(new WebAPI.OnPostListener() {
            @Override
            public void onPostExecute(int status, String errorMessage, byte[] result) {
                JsonInfoVersion json = null;
                // Only a 200 answer with a body is used; any other status or a null body leaves
                // json null and skips the dialog.
                if (result != null && status == HttpURLConnection.HTTP_OK) {
                    String data = new String(result, StandardCharsets.UTF_8);
                    // The raw text is stored before the version is compared, so the stored dialog
                    // data is refreshed even when no dialog is shown.
                    Utility.saveDialogData(AppSplashActivity.this, data);
                    json = new Gson().fromJson(data, JsonInfoVersion.class);
                }
                // Example: stored version 3 and server version 4 gives 4 > 3, so 4 is stored and
                // the dialog is shown; on the next launch 4 > 4 is false and the next screen opens
                // directly.
                if (json != null && json.getInfoVersion() > AppPreference.getInformationVersion(AppSplashActivity.this)) {
                    // Stored before showing, so the dialog is not shown again for the same version
                    // even if it is closed early.
                    AppPreference.setInformationVersion(AppSplashActivity.this, json.getInfoVersion());
                    InformationDialogFragment dialog = InformationDialogFragment.newInstance();
                    dialog.setJson(json);
                    dialog.show(getSupportFragmentManager(), "information_dialog");
                } else {
                    startNextActivity();
                }
            }

            @Override
            public void onProgress(int total) {
            }
        });
        api.execute();
    }

    @Override
    public void onDestroyInfoDialog() {
        // Called when the information dialog goes away, so the launch continues only after the
        // user has closed it.
        startNextActivity();
    }

    private void startNextActivity() {
        Intent intent;
        // Once the login process has been done, the category screen opens with the stored token
        // and user id under MainActivity's keys. Otherwise the login screen opens.
        if (AppPreference.didLoginProcess(this)) {
            intent = new Intent(this, SelectCategoryActivity.class);
            intent.putExtra(MainActivity.KEY_TOKEN, AppPreference.getAPIToken(this));
            intent.putExtra(MainActivity.KEY_USER_ID, AppPreference.getUserId(this));
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }
}
