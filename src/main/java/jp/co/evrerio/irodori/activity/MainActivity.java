/*
 * Runs the app's main screen: a bottom tab bar for home, search, timeline and profile, with every
 * screen drawn as a fragment in one shared container. The search, timeline and profile tabs each
 * keep a list of fragment tags that acts as a back stack. Child fragments push screens through the
 * change-mode listeners and pop them through the back listeners or the system back key. Switching
 * tabs hides every tracked fragment, then shows or creates the top of the chosen tab. At start the
 * activity registers local broadcast receivers and then takes one of three paths: a one-time
 * notification dialog, a forced sketch re-download after a database upgrade, or a re-login using
 * the stored API token.
 */
package jp.co.evrerio.irodori.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import jp.co.evrerio.common.gcm.GCMIntentService;
import jp.co.evrerio.common.gcm.NotificationRegister;
import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.BaseApplication;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.fragment.GalleryProfileFragment;
import jp.co.evrerio.irodori.fragment.GallerySearchFragment;
import jp.co.evrerio.irodori.fragment.GalleryTimelineFragment;
import jp.co.evrerio.irodori.fragment.OnChangeDisplayListener;
import jp.co.evrerio.irodori.fragment.OnProfileBackBtnPress;
import jp.co.evrerio.irodori.fragment.OnProfileChangeDisplayListener;
import jp.co.evrerio.irodori.fragment.OnSearchBackBtnPress;
import jp.co.evrerio.irodori.fragment.OnSearchChangeDisplayListener;
import jp.co.evrerio.irodori.fragment.OnTimelineBackBtnPress;
import jp.co.evrerio.irodori.fragment.ProfileBookmarkFragment;
import jp.co.evrerio.irodori.fragment.ProfileDetailPostFragment;
import jp.co.evrerio.irodori.fragment.ProfileSettingsMenuFragment;
import jp.co.evrerio.irodori.fragment.ProfileUserProfileFragment;
import jp.co.evrerio.irodori.fragment.SearchBookmarkFragment;
import jp.co.evrerio.irodori.fragment.SearchDetailPostFragment;
import jp.co.evrerio.irodori.fragment.SearchExplorePostsFragment;
import jp.co.evrerio.irodori.fragment.SearchUserFollowerFragment;
import jp.co.evrerio.irodori.fragment.SearchUserFollowingFragment;
import jp.co.evrerio.irodori.fragment.SearchUserProfileFragment;
import jp.co.evrerio.irodori.fragment.SelectCategoryFragment;
import jp.co.evrerio.irodori.fragment.TimelineBookmarkFragment;
import jp.co.evrerio.irodori.fragment.TimelineDetailPostFragment;
import jp.co.evrerio.irodori.fragment.TimelineUserFollowerFragment;
import jp.co.evrerio.irodori.fragment.TimelineUserFollowingFragment;
import jp.co.evrerio.irodori.fragment.TimelineUserProfileFragment;
import jp.co.evrerio.irodori.fragment.UpdateReceiverFragment;
import jp.co.evrerio.irodori.fragment.ViewFollowedUserFragment;
import jp.co.evrerio.irodori.fragment.ViewFollowerFragment;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.Constants;
import jp.co.evrerio.irodori.helper.DialogHelper;
import jp.co.evrerio.irodori.helper.FileShareHelper;
import jp.co.evrerio.irodori.helper.Installation;
import jp.co.evrerio.irodori.helper.MailConfirmListener;
import jp.co.evrerio.irodori.model.CacheSketch;
import jp.co.evrerio.irodori.model.Sketch;
import jp.co.evrerio.irodori.model.UserStatus;
import jp.co.evrerio.irodori.model.retrofit.EndpointRequest;
import jp.co.evrerio.irodori.model.retrofit.UserInfo;
import jp.co.evrerio.irodori.model.retrofit.UserInfoContainer;
import jp.co.evrerio.irodori.network.ApiInterface;
import jp.co.evrerio.irodori.network.RetrofitConnection;
import jp.co.evrerio.irodori.service.AutoSaveService;
import jp.co.evrerio.irodori.service.DownloadReceiver;
import jp.co.evrerio.irodori.service.SketchVersionCheckService;
import jp.co.evrerio.irodori.view.GalleryTabView;
import jp.co.evrerio.irodori.view.InitSettingForNotificationView;
import jp.co.mirezo.ezsql.Connection;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Tab positions used throughout are 0 home, 1 search (the tab_gallery view), 2 timeline and 3
 * profile. addFragment, onBackPressed, selectMode and canGoTab all branch on these numbers, so
 * they must stay in step with GalleryTabView.
 */
public class MainActivity extends AppCompatActivity implements GalleryTabView.TabSelectListener,
        OnChangeDisplayListener, OnTimelineBackBtnPress, OnProfileChangeDisplayListener, OnProfileBackBtnPress
        , OnSearchChangeDisplayListener, OnSearchBackBtnPress {

    public static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Tag of the home SelectCategoryFragment. Its text is the name of SelectCategoryActivity and
     * is used as it stands; addFragment, onBackPressed and allGalleryFragmentHide all look the
     * fragment up by this exact string.
     */
    public static final String TAG_HOME = SelectCategoryActivity.class.getName();

    /**
     * Root tags for the three stacked tabs are these names plus the suffix 0, e.g. the
     * GallerySearchFragment class name followed by "0".
     */
    public static final String TAG_SEARCH = GallerySearchFragment.class.getName();

    public static final String TAG_TIMELINE = GalleryTimelineFragment.class.getName();

    public static final String TAG_PROFILE = GalleryProfileFragment.class.getName();

    /**
     * Bundle keys read by onSearchChangeMode for the explore mode: a post id, a keyword and a list
     * position.
     */
    public static final String KEY_SEARCH_NEXT_STRING = "key_search_next_string";
    public static final String KEY_SEARCHED_KEYWORD = "key_searched_keyword";
    public static final String KEY_SELECTED_POST_ID = "key_selected_post_ID";
    public static final String KEY_SELECTED_POST_POSITION = "key_selected_post_position";

    /**
     * Bundle keys read by the change-mode handlers. Bundle.getInt returns 0 for a key that is
     * absent, so a missing id arrives as 0.
     */
    public static final String KEY_ONCHANGE_POSITION = "key_onchange_position";
    public static final String KEY_ONCHANGE_POST_ID = "key_onchange_post_id";
    public static final String KEY_ONCHANGE_USER_ID = "key_onchange_user_id";
    public static final String KEY_ONCHANGE_USER_NAME = "key_onchange_user_name";

    /**
     * Both actions go to TimelineResetReceiver. ACTION_LOGIN reapplies the token and user id, and
     * every other action it receives sets resetFlag.
     */
    public static final String ACTION_TIMELINE_RESET = "action_timeline_reset";
    public static final String ACTION_LOGIN = "action_login";

    /**
     * Intent extras read by applyUserId, both from the launch intent and from ACTION_LOGIN
     * broadcasts.
     */
    public static final String KEY_TOKEN = "key_token";
    public static final String KEY_USER_ID = "key_user_id";

    /**
     * Stays false until the first onResume ends, so the mail-verification check runs only on later
     * resumes.
     */
    protected boolean isResumed;
    /**
     * Set by TimelineResetReceiver and cleared in onResume, which is where the timeline stack is
     * actually rebuilt.
     */
    private boolean resetFlag = false;
    /**
     * Created only on the non-zero login-type path of autoLogin, which is why onDestroy
     * null-checks it before it stops tracking.
     */
    private AccessTokenTracker accessTokenTracker;
    private AccessToken accessToken;
    /**
     * Non-null only on that same path; onActivityResult forwards results to it only when it
     * exists.
     */
    private CallbackManager callbackManager;
    private BroadcastReceiver deviceTokenReceiver;
    private BroadcastReceiver timelineResetReceiver;
    /**
     * Shared by patchDBVer2Import, which always builds a new dialog, and showProgress, which
     * reuses whatever instance is here. Each callback dismisses the instance this field holds when
     * it runs.
     */
    private ProgressDialog progressDialog;

    /**
     * Built only when the notification setting has not yet been checked; each of the three button
     * listeners dismisses it.
     */
    private MaterialDialog notificationDialog;

    protected InitSettingForNotificationView notificationView;
    /**
     * Filled from the intent or from preferences by applyUserId, then overwritten whenever a
     * user-profile screen is pushed.
     */
    private int mUserId;

    /**
     * Each list holds one tab's fragment tags, with the root at index 0 and the visible screen
     * last. A tag is the class name plus the list size at push time, so the third timeline entry
     * might be the TimelineDetailPostFragment name plus "2". Tags stay unique only while pops
     * remove just the last element.
     */
    private ArrayList<String> mSearchTabStackList = new ArrayList<>();
    private ArrayList<String> mTimelineTabStackList = new ArrayList<>();
    private ArrayList<String> mProfileTabStackList = new ArrayList<>();
    private int mTimeLineMode = Constants.MODE_TIMELINE;
    private int mSearchMode = 0;
    /**
     * Mode last applied by selectMode; onSelect refuses a tap on the tab that is already selected.
     */
    private int mSelectTab = 0;
    private int mLastSelectTab = 0;

    private GalleryTabView galleryTabView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Pan mode moves the window content when the soft keyboard opens instead of resizing the
        // fragment container.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        IntentFilter intentFilter = new IntentFilter(ACTION_TIMELINE_RESET);
        intentFilter.addAction(ACTION_LOGIN);
        timelineResetReceiver = new TimelineResetReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(timelineResetReceiver, intentFilter);

        // Stores any token and user id from the launch intent before autoLogin further down reads
        // the stored API token.
        if (getIntent() != null) {
            applyUserId(getIntent());
        }

        // Forwards each push registration ID broadcast by GCMIntentService to the server.
        // sendDeviceToken(String) posts only when an API token is stored, so IDs that arrive
        // before login are dropped.
        deviceTokenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(GCMIntentService.REGISTRATION_ID_ACTION)) {
                    String regId = intent.getStringExtra(GCMIntentService.PARAM_REGISTRATION_ID);
                    sendDeviceToken(regId);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(GCMIntentService.REGISTRATION_ID_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(deviceTokenReceiver, filter);

        // Added straight away with TAG_HOME rather than through addFragment; later lookups find it
        // by that tag.
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, new SelectCategoryFragment(), TAG_HOME)
                .commit();

        galleryTabView = (GalleryTabView)findViewById(R.id.gallery_tab_view);
        galleryTabView.setTabSelectListener(this);
        galleryTabView.setTabSelectorResource(R.drawable.tab_gallery_color_selector);
        galleryTabView.setTabSelected(galleryTabView.findViewById(R.id.tab_home));  //一番最初に表示する画面がホーム画面なので

        // On first run only the dialog is shown, and neither autoLogin nor the database patch runs
        // in this onCreate. Every button marks the setting as checked, so the dialog appears once.
        boolean checked = AppPreference.getCheckedNotificationSetting(MainActivity.this);
        if (!checked) {

            notificationView = new InitSettingForNotificationView(MainActivity.this);
            notificationView.setOnClickClose(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickNotificationClose();
                    notificationDialog.dismiss();
                }
            });
            notificationView.setOnClickYes(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickNotificationReceiveYes();
                    notificationDialog.dismiss();
                }
            });
            notificationView.setOnClickNo(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickNotificationReceiveNo();
                    notificationDialog.dismiss();
                }
            });
            // With cancelable(false) only the three buttons can close the dialog; each listener
            // runs its handler first and then dismisses.
            notificationDialog = DialogHelper.createSimpleDialogBuilder(MainActivity.this)
                    .customView(notificationView, false)
                    .cancelable(false)
                    .build();
            notificationDialog.show();
        } else {
            // After a DB version 2 upgrade, this launch runs the re-download check and skips
            // autoLogin.
            BaseApplication app = (BaseApplication)getApplication();
            // DBバージョン2への更新時のみ、作品の再ダウンロードが必要か確認する
            if (app.onUpdateDBVersion2) {
                Sketch sketch = new Sketch(
                        Connection.getInstance()
                );
                SQLiteDatabase db = sketch.getDBH();
                // Compares rows whose is_new is null with all rows. With 5 and 5, no row has been
                // marked and the download runs; with 5 and 4, it is skipped. An empty table gives
                // 0 and 0, which counts as equal and also starts the download.
                long nullcount = DatabaseUtils.queryNumEntries(
                        db,
                        sketch.getTableName(),
                        "is_new is null"
                );
                long allcount = DatabaseUtils.queryNumEntries(
                        db,
                        sketch.getTableName()
                );
                if (nullcount == allcount) {
                    // ここでダウンローダーを実行させる
                    patchDBVer2Import();
                }
            } else {
                autoLogin();
            }
        }
    }

    /**
     * Shows the top of the current tab's stack, creating the root fragment with suffix 0 when the
     * stack is empty. Every fragment on a stack is cast to UpdateReceiverFragment, so each one
     * pushed must implement it. selectMode calls this right after allGalleryFragmentHide has
     * committed its hide transaction, so only this fragment ends up visible. Example: the search
     * stack GallerySearchFragment0, SearchDetailPostFragment1 gives position 1, and the detail
     * fragment is refreshed and shown.
     */
    private void addFragment() {
        int pos = galleryTabView.getCurrentTabPosition();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (pos == 1) {
            // A size of 0 gives -1, which means no root exists yet for this tab.
            int position = mSearchTabStackList.size() - 1;
            if (position == -1) {
                String tagName = TAG_SEARCH + 0;
                Fragment fragment = GallerySearchFragment.newInstance();
                fragmentTransaction.add(R.id.fragment_container, fragment, tagName);
                fragmentTransaction.commit();
                mSearchTabStackList.add(tagName);
            } else {
                String tagName = mSearchTabStackList.get(position);
                UpdateReceiverFragment fragment = (UpdateReceiverFragment) getSupportFragmentManager().findFragmentByTag(tagName);
                // show() is added only for a hidden fragment; execUpdate always runs so the screen
                // refreshes every time its tab is entered.
                if(!fragment.isVisible()) {
                    fragmentTransaction.show(fragment);
                }
                fragment.execUpdate();
                fragmentTransaction.commit();
            }
        } else if (pos == 2) {
            int position = mTimelineTabStackList.size() - 1;
            if (position == -1) {
                String tagName = TAG_TIMELINE + 0;
                Fragment fragment = GalleryTimelineFragment.newInstance();
                fragmentTransaction.add(R.id.fragment_container, fragment, tagName);
                fragmentTransaction.commit();
                mTimelineTabStackList.add(tagName);
            } else {
                String tagName = mTimelineTabStackList.get(position);
                UpdateReceiverFragment fragment = (UpdateReceiverFragment) getSupportFragmentManager().findFragmentByTag(tagName);
                if(!fragment.isVisible()) {
                    fragmentTransaction.show(fragment);
                }
                fragment.execUpdate();
                fragmentTransaction.commit();
            }
        } else if (pos == 3) {
            int position = mProfileTabStackList.size() - 1;
            if (position == -1) {
                String tagName = TAG_PROFILE + 0;
                Fragment fragment = GalleryProfileFragment.newInstance();
                fragmentTransaction.add(R.id.fragment_container, fragment, tagName);
                fragmentTransaction.commit();
                mProfileTabStackList.add(tagName);
            } else {
                String tagName = mProfileTabStackList.get(position);
                UpdateReceiverFragment fragment = (UpdateReceiverFragment) getSupportFragmentManager().findFragmentByTag(tagName);
                if(!fragment.isVisible()) {
                    fragmentTransaction.show(fragment);
                }
                fragment.execUpdate();
                fragmentTransaction.commit();
            }
        } else {
            // Home is found by its fixed tag rather than a stack, and is recreated if it is
            // missing.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_HOME);
            if (fragment == null) {
                Fragment homeFragment = new SelectCategoryFragment();
                fragmentTransaction.add(R.id.fragment_container, homeFragment, TAG_HOME);
                fragmentTransaction.commit();
            }else {
                if(!fragment.isVisible()) {
                    fragmentTransaction.show(fragment);
                }
                fragmentTransaction.commit();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resetFlag) {
            resetFlag = false;
            resetTask();
        }

        final CacheSketch cacheSketch = AutoSaveService.readCacheSketch(this);
        if (cacheSketch != null) {
            DialogHelper.createSimpleDialogBuilder(
                    this,
                    R.string.common_yes,
                    R.string.cache_sketch_destroy)
                    .title(R.string.cache_sketch_restore_title)
                    .content(R.string.cache_sketch_restore)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Restoring opens the painting screen with the cached entity; the
                            // cache itself is left for that screen.
                            launchSketchActivity(cacheSketch);
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Discarding clears the autosave cache so the dialog is not offered
                            // again.
                            AutoSaveService.clearCacheSketch(MainActivity.this);
                        }
                    })
                    .show();
        }

        // Runs on every resume, so share files are deleted once the user is back from any share
        // target.
        FileShareHelper.getInstance(this).deleteCacheFile();

        // The first resume after onCreate skips this check. Later resumes, such as a return from a
        // mail app, re-check whether a restricted account has been verified.
        if (isResumed) {
            checkMailConfirmed();
        }

        if (!isResumed) {
            isResumed = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only when the home fragment is what the container currently shows does a restart refresh
        // its thumbnail.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if(currentFragment instanceof SelectCategoryFragment) {
            SelectCategoryFragment fragment = (SelectCategoryFragment) currentFragment;
            if (fragment != null) {
                fragment.changeThumbnailIfAvailable();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(accessTokenTracker != null) {
            accessTokenTracker.stopTracking();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceTokenReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(timelineResetReceiver);
    }

    @Override
    public void onBackPressed() {
        int pos = galleryTabView.getCurrentTabPosition();
        switch (pos) {
            case 1:
                int searchPos = mSearchTabStackList.size() - 1;
                if (searchPos == 0) {
                    displayExitConfirmation();
                } else {
                    tabSearchBack();
                }
                break;
            case 2:
                int timelinePos = mTimelineTabStackList.size() - 1;
                if (timelinePos == 0) {
                    displayExitConfirmation();
                } else {
                    tabTimelineBack();
                }
                break;
            case 3:
                int profilePos = mProfileTabStackList.size() - 1;
                if (profilePos == 0) {
                    displayExitConfirmation();
                } else {
                    tabProfileBack();
                }
                break;
            case 0:
                // If the home fragment is not found it is added first, and the new instance is
                // then asked about its menu state.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_HOME);
                if (fragment == null) {
                    SelectCategoryFragment homeFragment = new SelectCategoryFragment();
                    final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(R.id.fragment_container, homeFragment, TAG_HOME);
                    fragmentTransaction.commit();
                    if(homeFragment.toolbarIsMenuOpen()) {
                        homeFragment.toolbarToggleMenu();
                    } else {
                        displayExitConfirmation();
                    }
                } else {
                    SelectCategoryFragment selectCategoryFragment = (SelectCategoryFragment) fragment;
                    if(selectCategoryFragment.toolbarIsMenuOpen()) {
                        selectCategoryFragment.toolbarToggleMenu();
                    } else {
                        displayExitConfirmation();
                    }
                }
                break;
        }
    }

    protected void displayExitConfirmation() {
        // The string resource is a format pattern that receives the app name; Locale.JAPANESE
        // fixes the formatting locale. Only Yes finishes the activity, and Cancel just closes the
        // dialog.
        String message = getString(R.string.confirm_app_finish);
        String appName = getString(R.string.app_name);
        DialogHelper.createSimpleDialogBuilder(this, R.string.common_yes, R.string.common_cancel)
                .content(String.format(Locale.JAPANESE, message, appName))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Closing the dialog marks the choice as made, as Yes and No do; sendDeviceToken() checks the
     * setting read through getReceiveNotification.
     */
    protected void onClickNotificationClose() {
        AppPreference.setCheckedNotificationSetting(MainActivity.this, true);
        checkMailConfirmed();
    }

    /**
     * Performs the same two steps as the close handler: it marks the setting as checked and then
     * runs the mail check. None of the three handlers writes the receive-notification preference
     * here.
     */
    protected void onClickNotificationReceiveYes() {
        AppPreference.setCheckedNotificationSetting(this, true);
        checkMailConfirmed();
    }

    protected void onClickNotificationReceiveNo() {
        AppPreference.setCheckedNotificationSetting(this, true);
        checkMailConfirmed();
    }

    /**
     * The entity id is stored under the my-sketch key or the sketch key, depending on ownership.
     * The working-file flag mirrors that ownership, and the restore flag is always true.
     */
    private void launchSketchActivity(CacheSketch cacheSketch) {
        final Intent intent = new Intent(this, SketchPaintingActivity.getSketchPaintingActivityClass());
        if (cacheSketch.isMySketch()) {
            intent.putExtra(Constants.PARAM_MY_SKETCH_ID, cacheSketch.getEntityId());
        } else {
            intent.putExtra(Constants.PARAM_SKETCH_ID, cacheSketch.getEntityId());
        }
        intent.putExtra(Constants.PARAM_HAS_WORKING_FILE, cacheSketch.isMySketch());
        intent.putExtra(Constants.PARAM_RESTORE_SKETCH, true);
        startActivity(intent);
    }

    /**
     * Forces a full re-download after the DB version 2 upgrade. The stored download version is
     * lowered by one, for example 7 to 6, so that SketchVersionCheckService always sees a newer
     * version. Every end state (no update, connection error, file error, unzip error, completion)
     * dismisses the progress dialog, selects the home tab and calls addFragment.
     */
    private void patchDBVer2Import() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        // バージョンチェックの前に、この端末が直近にダウンロードしたことのあるバージョン番号を修正して、
        // 必ず作品をダウンロードする事を強制させる。
        int fileCheckVer = AppPreference.getDownloadSketchVersion(MainActivity.this);
        AppPreference.setDownloadSketchVersion(
                this,
                fileCheckVer - 1
        );
        (new Handler()).post(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent(MainActivity.this, SketchVersionCheckService.class);
                intent.putExtra(SketchVersionCheckService.ParamDownloadReceiver, new DownloadReceiver(new Handler(),
                        new DownloadReceiver.DownloadProgressCallback() {

                            @Override
                            public void OnStartCheck() {
                                progressDialog.setMessage(getString(R.string.check_to_download));
                                progressDialog.show();
                            }

                            @Override
                            public void OnCompleteCheck(boolean update) {
                                // When an update is found the dialog stays up; the download
                                // callbacks that follow change its message and close it at the
                                // end.
                                if (!update) {
                                    progressDialog.dismiss();
                                    MainActivity.this.galleryTabView.setTabSelected(MainActivity.this.galleryTabView.findViewById(R.id.tab_home));
                                    addFragment();
                                }
                            }

                            @Override
                            public void OnReadyToDownload() {
                                progressDialog.setMessage(getString(R.string.downloading_sketches));
                            }

                            @Override
                            public void OnProgress(int count) {
                            }

                            @Override
                            public void OnErrorConnection() {
                                progressDialog.dismiss();
                                galleryTabView.setTabSelected(galleryTabView.findViewById(R.id.tab_home));
                                addFragment();
                            }

                            @Override
                            public void OnErrorDownloadFile() {
                                progressDialog.dismiss();
                                galleryTabView.setTabSelected(galleryTabView.findViewById(R.id.tab_home));
                                addFragment();
                            }

                            @Override
                            public void OnReadyToUnzip() {

                            }

                            @Override
                            public void OnProgressUnzip(int count) {

                            }

                            @Override
                            public void OnErrorUnzip() {
                                progressDialog.dismiss();
                                galleryTabView.setTabSelected(galleryTabView.findViewById(R.id.tab_home));
                                addFragment();
                            }

                            @Override
                            public void OnComplete() {
                                progressDialog.dismiss();
                                galleryTabView.setTabSelected(galleryTabView.findViewById(R.id.tab_home));
                                addFragment();
                            }
                        }));
                startService(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GalleryProfileFragment.REQUEST_CODE) {
            addFragment();
        } else if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onSelect(int mode) {
        boolean ret = false;
        if (mode != mSelectTab) {
            UserStatus userStatus = AppPreference.getUserStatus(MainActivity.this);
            ret = canGoTab(userStatus, mode);
        }
        return ret;
    }

    @Override
    public void onSelected(int mode) {
        selectMode(mode);
    }

    /**
     * Hides every fragment, records the mode, highlights the matching tab view and then shows or
     * creates that tab's top fragment. A mode outside 0 to 3 highlights nothing but still goes
     * through addFragment, which treats it as home.
     */
    private void selectMode(int mode) {

        allGalleryFragmentHide();
        mSelectTab = mode;
        switch (mode) {
            case 0:
                galleryTabView.setTabSelected(galleryTabView.findViewById(R.id.tab_home));
                break;
            case 1:
                mLastSelectTab = mode;
                galleryTabView.setTabSelected(galleryTabView.findViewById(R.id.tab_gallery));
                break;
            case 2:
                mLastSelectTab = mode;
                galleryTabView.setTabSelected(galleryTabView.findViewById(R.id.tab_timeline));
                break;
            case 3:
                mLastSelectTab = mode;
                galleryTabView.setTabSelected(galleryTabView.findViewById(R.id.tab_profile));
                break;
        }
        addFragment();
    }

    /**
     * NO_LOGIN or RESTRICTED may open home (0) and search (1), and LOGGED_IN may open any tab.
     * NO_LOGIN on tabs 2 or 3 is refused and offered the login screen. Every other case is refused
     * for now while an asynchronous mail check runs. Example: a RESTRICTED user taps timeline (2).
     * The call returns false; if the server no longer reports the account as restricted, the
     * status becomes LOGGED_IN and changeSelectTab(2) runs the tab change again, which now passes.
     */
    private boolean canGoTab(UserStatus status, int mode) {
        boolean ret = true;
        if ((status == UserStatus.NO_LOGIN || status == UserStatus.RESTRICTED)
                && (mode == 1 || mode == 0)) {
            // OK
        } else if (status == UserStatus.LOGGED_IN) {
            // OK
        } else if (status == UserStatus.NO_LOGIN) {
            DialogHelper.createSimpleDialogBuilder(this, R.string.common_yes, R.string.common_no)
                    .content(R.string.not_login)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Opens login marked as coming from this screen and finishes this
                            // activity, so the main screen is rebuilt after login.
                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                            intent.putExtra(LoginActivity.ParamFromMain, true);
                            startActivity(intent);
                            finish();
                        }
                    })
                    .show();
            return false;
        } else {
            MailConfirmListener listener = new MailConfirmListener() {
                @Override
                public void onCheckedMailConfirm(UserStatus status) {
                    if (status == UserStatus.LOGGED_IN) {
                        // Re-enters the tab bar's selection flow for the tab that was refused,
                        // which calls onSelect again with the updated status.
                        MainActivity.this.galleryTabView.changeSelectTab(mode);
                    } else {
                        String message = getString(R.string.login_but_mail_not_verified);
                        DialogHelper.createSimpleDialogBuilder(MainActivity.this, R.string.common_yes, R.string.common_no)
                                .content(message)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // Still not verified, so Yes asks the server to resend the
                                        // confirmation mail.
                                        sendMailConfirm();
                                    }
                                })
                                .show();
                    }
                }
            };
            checkMailConfirmed(listener);
            return false;
        }
        return ret;
    }

    /**
     * Hides every tracked fragment of all three stacks, plus home, in a single transaction. A tag
     * with no fragment behind it is skipped. Every push and pop calls this first, so only the
     * fragment shown afterwards remains visible.
     */
    private void allGalleryFragmentHide(){
        final FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment homeFragment = fragmentManager.findFragmentByTag(TAG_HOME);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        for (String searchTabName : mSearchTabStackList) {
            Fragment fragment = fragmentManager.findFragmentByTag(searchTabName);
            if (fragment != null) {
                fragmentTransaction.hide(fragment);
            }
        }

        for (String timelineTabName : mTimelineTabStackList) {
            Fragment fragment = fragmentManager.findFragmentByTag(timelineTabName);
            if (fragment != null) {
                fragmentTransaction.hide(fragment);
            }
        }

        for (String profileTabName : mProfileTabStackList) {
            Fragment fragment = fragmentManager.findFragmentByTag(profileTabName);
            if (fragment != null) {
                fragmentTransaction.hide(fragment);
            }
        }

        if (homeFragment != null) {
            fragmentTransaction.hide(homeFragment);
        }

        fragmentTransaction.commit();
    }

    /**
     * Pops one timeline screen: it removes the top fragment, refreshes and shows the one below,
     * then drops the last tag. It needs at least two entries, because the next screen is read at
     * position - 1. Example: GalleryTimelineFragment0, TimelineUserProfileFragment1,
     * TimelineDetailPostFragment2 removes the detail screen and shows the profile screen. The tag
     * is removed from the list only at the end, after allGalleryFragmentHide has already used the
     * full list.
     */
    private void tabTimelineBack(){
        allGalleryFragmentHide();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        int position = mTimelineTabStackList.size() - 1;
        String removeTagName = mTimelineTabStackList.get(position);
        Fragment removeFragment = getSupportFragmentManager().findFragmentByTag(removeTagName);
        fragmentTransaction.remove(removeFragment);
        String showTagName = mTimelineTabStackList.get(position-1);
        UpdateReceiverFragment showFragment  = (UpdateReceiverFragment) getSupportFragmentManager().findFragmentByTag(showTagName);
        showFragment.execUpdate();
        fragmentTransaction.show(showFragment);
        fragmentTransaction.commit();
        mTimelineTabStackList.remove(position);
    }

    /**
     * Removes every timeline fragment in one transaction and empties the list; resetTask then adds
     * a fresh root.
     */
    private void timelineReset(){
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        for(int i = 0; i < mTimelineTabStackList.size(); i++) {
            String removeTagName = mTimelineTabStackList.get(i);
            Fragment removeFragment = getSupportFragmentManager().findFragmentByTag(removeTagName);
            fragmentTransaction.remove(removeFragment);
        }
        fragmentTransaction.commit();
        mTimelineTabStackList.clear();
    }

    /**
     * Same pop as tabTimelineBack, applied to the search stack, and it likewise needs at least two
     * entries.
     */
    private void tabSearchBack(){
        allGalleryFragmentHide();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        int position = mSearchTabStackList.size() - 1;
        String removeTagName = mSearchTabStackList.get(position);
        Fragment removeFragment = getSupportFragmentManager().findFragmentByTag(removeTagName);
        fragmentTransaction.remove(removeFragment);
        String showTagName = mSearchTabStackList.get(position-1);
        UpdateReceiverFragment showFragment  = (UpdateReceiverFragment) getSupportFragmentManager().findFragmentByTag(showTagName);
        showFragment.execUpdate();
        fragmentTransaction.show(showFragment);
        fragmentTransaction.commit();
        mSearchTabStackList.remove(position);
    }

    /**
     * Same pop as tabTimelineBack, applied to the profile stack, and it likewise needs at least
     * two entries.
     */
    private void tabProfileBack(){
        allGalleryFragmentHide();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        int position = mProfileTabStackList.size() - 1;
        String removeTagName = mProfileTabStackList.get(position);
        Fragment removeFragment = getSupportFragmentManager().findFragmentByTag(removeTagName);
        fragmentTransaction.remove(removeFragment);
        String showTagName = mProfileTabStackList.get(position-1);
        UpdateReceiverFragment showFragment  = (UpdateReceiverFragment) getSupportFragmentManager().findFragmentByTag(showTagName);
        showFragment.execUpdate();
        fragmentTransaction.show(showFragment);
        fragmentTransaction.commit();
        mProfileTabStackList.remove(position);
    }

    @Override
    public void onSearchChangeMode(int mode, Bundle args) {
        allGalleryFragmentHide();
        int position = mSearchTabStackList.size();
        if(mode == Constants.MODE_SEARCH_EXPLORE) {
            int postId = args.getInt(KEY_SELECTED_POST_ID);
            String tag = args.getString(KEY_SEARCHED_KEYWORD);
            int pos = args.getInt(KEY_SELECTED_POST_POSITION);
            SearchExplorePostsFragment fragment = SearchExplorePostsFragment.getInstance(postId, tag, pos);
            addFragmentStack(mSearchTabStackList, fragment, SearchExplorePostsFragment.class, position);
        }else if(mode == Constants.MODE_SEARCH_USER_PROFILE) {
            // Opening a user profile also updates mUserId, which is shared with the other tabs'
            // profile pushes.
            mUserId = args.getInt(KEY_ONCHANGE_USER_ID);
            String userName = args.getString(KEY_ONCHANGE_USER_NAME);
            Fragment fragment = SearchUserProfileFragment.newInstance(mUserId, userName);
            addFragmentStack(mSearchTabStackList, fragment, SearchUserProfileFragment.class, position);
        }else if(mode == Constants.MODE_SEARCH_BOOKMARK) {
            Fragment fragment = SearchBookmarkFragment.newInstance();
            addFragmentStack(mSearchTabStackList, fragment, SearchBookmarkFragment.class, position);
        }else if(mode == Constants.MODE_SEARCH_DETAIL_POST){
            int postId = args.getInt(KEY_ONCHANGE_POST_ID);
            Fragment fragment = SearchDetailPostFragment.newInstance(postId);
            addFragmentStack(mSearchTabStackList, fragment, SearchDetailPostFragment.class, position);
        }else if(mode == Constants.MODE_SEARCH_USER_FOLLOWER){
            int userId = args.getInt(KEY_ONCHANGE_USER_ID);
            Fragment fragment = SearchUserFollowerFragment.newInstance(userId);
            addFragmentStack(mSearchTabStackList, fragment, SearchUserFollowerFragment.class, position);
        }else if(mode == Constants.MODE_SEARCH_USER_FOLLOWING){
            int userId = args.getInt(KEY_ONCHANGE_USER_ID);
            Fragment fragment = SearchUserFollowingFragment.newInstance(userId);
            addFragmentStack(mSearchTabStackList, fragment, SearchUserFollowingFragment.class, position);
        }
    }

    @Override
    public void onChangeMode(int mode, Bundle args) {
        allGalleryFragmentHide();
        int position = mTimelineTabStackList.size();
        if(mode == Constants.MODE_TIMELINE_USER_PROFILE) {
            mUserId = args.getInt(KEY_ONCHANGE_USER_ID);
            String userName = args.getString(KEY_ONCHANGE_USER_NAME);
            Fragment fragment = TimelineUserProfileFragment.newInstance(mUserId, userName);
            addFragmentStack(mTimelineTabStackList, fragment, TimelineUserProfileFragment.class, position);
        }else if(mode == Constants.MODE_TIMELINE_DETAIL_POST) {
            int postId = args.getInt(KEY_ONCHANGE_POST_ID);
            Fragment fragment = TimelineDetailPostFragment.newInstance(postId);
            addFragmentStack(mTimelineTabStackList, fragment, TimelineDetailPostFragment.class, position);
        }else if(mode == Constants.MODE_TIMELINE_USER_FOLLOWER){
            int userId = args.getInt(KEY_ONCHANGE_USER_ID);
            Fragment fragment = TimelineUserFollowerFragment.newInstance(userId);
            addFragmentStack(mTimelineTabStackList, fragment, TimelineUserFollowerFragment.class, position);
        }else if(mode == Constants.MODE_TIMELINE_USER_FOLLOWING){
            int userId = args.getInt(KEY_ONCHANGE_USER_ID);
            Fragment fragment = TimelineUserFollowingFragment.newInstance(userId);
            addFragmentStack(mTimelineTabStackList, fragment, TimelineUserFollowingFragment.class, position);
        }else if(mode == Constants.MODE_TIMELINE_BOOKMARK){
            Fragment fragment = TimelineBookmarkFragment.newInstance();
            addFragmentStack(mTimelineTabStackList, fragment, TimelineBookmarkFragment.class, position);
        }
    }

    @Override
    public void onProfileChangeMode(int mode, Bundle args) {
        allGalleryFragmentHide();
        int position = mProfileTabStackList.size();
        if(mode == Constants.MODE_PROFILE_USER_PROFILE) {
            mUserId = args.getInt(KEY_ONCHANGE_USER_ID);
            String userName = args.getString(KEY_ONCHANGE_USER_NAME);
            Fragment fragment = ProfileUserProfileFragment.newInstance(mUserId, userName);
            addFragmentStack(mProfileTabStackList, fragment, ProfileUserProfileFragment.class, position);
        }else if(mode == Constants.MODE_PROFILE_DETAIL_POST) {
            int postId = args.getInt(KEY_ONCHANGE_POST_ID);
            Fragment fragment = ProfileDetailPostFragment.newInstance(postId);
            addFragmentStack(mProfileTabStackList, fragment, ProfileDetailPostFragment.class, position);
        }else if(mode == Constants.MODE_PROFILE_BOOKMARK){
            Fragment fragment = ProfileBookmarkFragment.newInstance();
            addFragmentStack(mProfileTabStackList, fragment, ProfileBookmarkFragment.class, position);
        }else if(mode == Constants.MODE_PROFILE_SETTINGS_MENU){
            Fragment fragment = ProfileSettingsMenuFragment.newInstance();
            addFragmentStack(mProfileTabStackList, fragment, ProfileSettingsMenuFragment.class, position);
        }else if(mode == Constants.MODE_VIEW_FOLLOWER){
            int userId = args.getInt(KEY_ONCHANGE_USER_ID);
            Fragment fragment = ViewFollowerFragment.newInstance(userId);
            addFragmentStack(mProfileTabStackList, fragment, ViewFollowerFragment.class, position);
        }else if(mode == Constants.MODE_VIEW_FOLLOWING){
            int userId = args.getInt(KEY_ONCHANGE_USER_ID);
            Fragment fragment = ViewFollowedUserFragment.newInstance(userId);
            addFragmentStack(mProfileTabStackList, fragment, ViewFollowedUserFragment.class, position);
        }
    }

    /**
     * Adds the fragment to the shared container under the class name plus position, then records
     * that tag on the given stack. Example: TimelineBookmarkFragment at position 3 is tagged with
     * its class name plus "3". The caller has already hidden everything, so the new fragment is
     * the only one visible.
     */
    private void addFragmentStack(ArrayList<String> stack, Fragment fragment, Class fragmentClass, int position){
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        String tagName = fragmentClass.getName() + position;
        fragmentTransaction.add(R.id.fragment_container, fragment, tagName);
        fragmentTransaction.commit();
        stack.add(tagName);
    }

    @Override
    public void onSearchBack(){
        tabSearchBack();
    }

    @Override
    public void onTimelineBack() {
        tabTimelineBack();
    }

    @Override
    public void onProfileBack() {
        tabProfileBack();
    }

    /**
     * A missing token becomes the empty string and is not stored, and a non-empty one replaces the
     * stored API token. A user id above 0 is saved; otherwise the stored id is read back. Example:
     * with no extras, the token is ignored and mUserId takes the saved id. Called from onCreate
     * and for every ACTION_LOGIN broadcast.
     */
    private void applyUserId(Intent intent) {
        String token;
        if (intent.getStringExtra(KEY_TOKEN) == null) {
            token = "";
        } else {
            token = intent.getStringExtra(KEY_TOKEN);
        }
        mUserId = intent.getIntExtra(KEY_USER_ID, 0);
        if (token != null && !token.equals("")) {
            AppPreference.setAPIToken(this, token);
        }
        if (mUserId > 0) {
            AppPreference.setUserId(this, mUserId);
        } else {
            mUserId = AppPreference.getUserId(this);
        }
    }

    /**
     * Runs only when an API token is already stored. Login type 0 re-posts login with that token.
     * Any other type stores the current SDK access token as the API token and logs in with it, and
     * the tracker repeats both steps whenever the SDK reports a new token.
     */
    private void autoLogin() {
        if (!AppPreference.getAPIToken(this).isEmpty()) {
            checkMailConfirmed();
            if (AppPreference.getLoginType(this) == 0) {
                sendToken(false);
            } else {
                callbackManager = CallbackManager.Factory.create();
                accessTokenTracker = new AccessTokenTracker() {
                    @Override
                    protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                        Log.d(TAG, "onCurrentAccessTokenChanged");
                        MainActivity.this.accessToken = currentAccessToken;
                        AppPreference.setAPIToken(MainActivity.this, accessToken.getToken());

                        sendToken(true);
                    }
                };
                accessToken = AccessToken.getCurrentAccessToken();
                AppPreference.setAPIToken(this, accessToken.getToken());
                sendToken(true);
            }
        }
    }

    private void checkMailConfirmed() {
        checkMailConfirmed(null);
    }

    /**
     * Does anything only for a RESTRICTED user. It fetches the user's info and, when the account
     * is no longer restricted, stores LOGGED_IN. The listener then receives the stored status,
     * either LOGGED_IN or still RESTRICTED. For other statuses, or when the body or user is
     * missing, the listener is never called.
     */
    private void checkMailConfirmed(final MailConfirmListener listener) {
        if (AppPreference.getUserStatus(MainActivity.this) == UserStatus.RESTRICTED) {
            showProgress(getString(R.string.check_email_verify));
            conn().getUserInfo(new RetrofitConnection.OnResponseListener() {
                @Override
                public void onAllFailure() {
                    // Every attempt failed, so the progress dialog closes and an error dialog is
                    // shown instead.
                    progressDialog.dismiss();
                    DialogHelper.createSimpleDialogBuilder(MainActivity.this, R.string.common_close)
                            .content(R.string.check_user_status_error)
                            .show();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    progressDialog.dismiss();
                    final UserInfoContainer user = (UserInfoContainer) response.body();
                    if (user != null) {
                        UserInfo userInfo = user.getUser();
                        if (userInfo != null) {
                            if (!userInfo.getRestrictedUser())
                                AppPreference.setUserLoggedIn(MainActivity.this, UserStatus.LOGGED_IN);
                            if (listener != null) {
                                listener.onCheckedMailConfirm(AppPreference.getUserStatus(MainActivity.this));
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call call, Throwable t) {

                }
            });
        }
    }

    /**
     * Posts login with the platform index sent as a decimal string. On success under login type 0,
     * the token from the response header replaces the stored one, while the SDK token is kept for
     * the other type. Device-token registration always follows a successful login. Either of the
     * two listed client error codes forces a logout.
     */
    private void sendToken(final boolean facebook) {
        HashMap<String, String> data = new HashMap<>();
        data.put("platform", AppPreference.getAppPlatform().getIndex() + "");
        conn().postLogin(data, new RetrofitConnection.OnResponseDetailListener() {
            @Override
            public void clientError(Call call, Response response, String errorCode) {
                if ("E42003".equals(errorCode) || "E42002".equals(errorCode)) {
                    autoLogout();
                }
            }

            @Override
            public void serverError(Call call, Response response) {

            }

            @Override
            public void networkError(Call call, IOException e) {

            }

            @Override
            public void unauthenticated(Call call, Response response) {

            }

            @Override
            public void onResponse(Call call, Response response) {
                if (response.isSuccessful()) {
                    if (!facebook){
                        String token = response.headers().get("X-HEADER-TOKEN");
                        AppPreference.setAPIToken(MainActivity.this, token);
                    }
                    sendDeviceToken();
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // LOGIN失敗
                t.printStackTrace();
            }

            @Override
            public void onAllFailure() {

            }
        });
    }

    /**
     * The push registration ID is sent only when the user has opted in to notifications.
     */
    private void sendDeviceToken() {
        if (AppPreference.getReceiveNotification(MainActivity.this)) {
            String regId = NotificationRegister.getRegistrationID(MainActivity.this);
            sendDeviceToken(regId);
        }
    }

    /**
     * Sends the registration ID together with the installation id, and only when an API token is
     * stored. The result is only logged.
     */
    private void sendDeviceToken(final String regId) {
        if (!AppPreference.getAPIToken(MainActivity.this).isEmpty()) {
            Log.d(TAG, "sendDeviceToken");
            EndpointRequest request = new EndpointRequest();
            request.setDeviceToken(regId);
            request.setDeviceId(Installation.id(MainActivity.this));
            conn().registerDeviceToken(request, new RetrofitConnection.OnResponseListener() {
                @Override
                public void onAllFailure() {
                    Log.d(TAG, "failure");
                }

                @Override
                public void onResponse(Call call, Response response) {
                    Log.d(TAG, "success");
                }

                @Override
                public void onFailure(Call call, Throwable t) {

                }
            });
        }
    }

    /**
     * Asks the server to resend the confirmation mail. Success shows a confirmation dialog and the
     * verify-failure code shows its own error; other client errors and server or auth failures
     * only dismiss the progress dialog.
     */
    private void sendMailConfirm() {
        showProgress(getString(R.string.sending_email));
        conn().postMailConfirm(new RetrofitConnection.OnResponseDetailListener() {
            @Override
            public void clientError(Call call, Response response, String errorCode) {
                progressDialog.dismiss();
                if (ApiInterface.ERROR_EMAIL_VERIFY_FAILED.equals(errorCode)) { // failure
                    DialogHelper.createSimpleDialogBuilder(MainActivity.this, R.string.common_close)
                            .content(R.string.error_email_verify)
                            .show();
                }
            }

            @Override
            public void serverError(Call call, Response response) {
                progressDialog.dismiss();
            }

            @Override
            public void networkError(Call call, IOException e) {

            }

            @Override
            public void unauthenticated(Call call, Response response) {
                progressDialog.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) {
                progressDialog.dismiss();
                DialogHelper.createSimpleDialogBuilder(MainActivity.this, R.string.common_close)
                        .content(R.string.success_email_send)
                        .show();
            }

            @Override
            public void onFailure(Call call, Throwable t) {

            }

            @Override
            public void onAllFailure() {
                progressDialog.dismiss();
                Toast.makeText(MainActivity.this, R.string.error_send_email, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the forced-logout notice and sends the logout request, then clears the stored user id,
     * status and token at once without waiting for the response. After this, canGoTab treats the
     * user as NO_LOGIN.
     */
    private void autoLogout() {
        DialogHelper.createSimpleDialogBuilder(this, R.string.common_close)
                .content(R.string.force_logout)
                .show();
        conn().postLogout(new RetrofitConnection.OnResponseListener() {
            @Override
            public void onAllFailure() {
                Log.d(TAG, "Failed to logout");
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.d(TAG, "Succeeded to logout: " + response.isSuccessful());
            }

            @Override
            public void onFailure(Call call, Throwable t) {

            }
        });
        AppPreference.setUserId(this, 0);
        AppPreference.setUserLoggedIn(this, UserStatus.NO_LOGIN);
        AppPreference.setAPIToken(this, "");
    }

    /**
     * Builds a new connection on every call from the server URL plus "/", a Gson converter and the
     * client from RetrofitConnection.getClient.
     */
    private RetrofitConnection conn() {
        return new RetrofitConnection(BuildConfig.SERVER_URL + "/", GsonConverterFactory.create(),
                ApiInterface.class, RetrofitConnection.getClient(this)).connection();
    }

    /**
     * Reuses the dialog this field already holds and creates one only when none exists, so a
     * dialog from patchDBVer2Import is reused too.
     */
    private void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * ACTION_LOGIN updates the token and user id at once. Any other action only sets resetFlag,
     * and the timeline is rebuilt in the next onResume rather than inside onReceive.
     */
    private class TimelineResetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_LOGIN)) {
                applyUserId(intent);
            } else {
                resetFlag = true;
            }
        }
    }

    /**
     * Rebuilds the timeline tab: it removes all timeline fragments, adds a fresh root tagged with
     * suffix 0 and keeps it hidden. The root becomes visible when addFragment shows the top of the
     * timeline stack. It then broadcasts ACTION_UPDATE so that UpdateReceiverFragment instances
     * refresh themselves.
     */
    private void resetTask() {
        timelineReset();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        String tagName = TAG_TIMELINE + 0;
        Fragment fragment = GalleryTimelineFragment.newInstance();
        fragmentTransaction.add(R.id.fragment_container, fragment, tagName);
        fragmentTransaction.hide(fragment);
        fragmentTransaction.commit();
        mTimelineTabStackList.add(tagName);
        Intent updateIntent = new Intent(UpdateReceiverFragment.ACTION_UPDATE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);
    }
}
