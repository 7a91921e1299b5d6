/*
 * Profile editor for the logged-in user, whose id is read once from AppPreference. On open, the
 * current profile is fetched and fills the fields and photo. A tapped photo goes through a
 * ProfilePhotoCreator, which needs the activity's result and permission callbacks forwarded to it.
 * Saving is a chain of three requests joined by SaveListener: the optional photo upload and
 * thumbnail update, then the name, then the introduction. Any failure ends the chain and leaves
 * the screen open. Only the last step broadcasts, sets the result and closes.
 */
package jp.co.evrerio.irodori.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bumptech.glide.Glide;

import java.util.HashMap;

import de.hdodenhof.circleimageview.CircleImageView;
import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.fragment.UpdateReceiverFragment;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.ProfilePhotoCreator;
import jp.co.evrerio.irodori.helper.ToastPresenter;
import jp.co.evrerio.irodori.model.retrofit.Profile;
import jp.co.evrerio.irodori.model.retrofit.ProfileContainer;
import jp.co.evrerio.irodori.network.ImageUploader;
import jp.co.evrerio.irodori.network.RetrofitConnection;
import jp.co.evrerio.irodori.network.UploadType;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Edits the logged-in user's photo, name and introduction. Saving runs photo, name, then
 * introduction, one after another; on success it broadcasts "action_update" so the profile screens
 * reload, and returns RESULT_OK.
 */
public class GalleryProfileEditActivity extends AppCompatActivity {

    private CircleImageView photoView;
    private EditText nameEditText;
    private EditText introductionEditText;
    /**
     * Null until the photo is tapped; each tap destroys the previous creator and makes a new one,
     * so only the latest pick can be saved.
     */
    private ProfilePhotoCreator photoCreator;
    private ProgressDialog progressDialog;
    private ToastPresenter toastPresenter;
    /**
     * Read once here and used both for fetching the profile and for the introduction update.
     */
    private int userId;

    public static Intent createIntent(Context context) {
        return new Intent(context, GalleryProfileEditActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_profile_edit);

        photoView = (CircleImageView) findViewById(R.id.profile_edit_photo);
        nameEditText = (EditText) findViewById(R.id.profile_edit_name);
        introductionEditText = (EditText) findViewById(R.id.profile_edit_introduction);
        Button saveButton = (Button) findViewById(R.id.profile_edit_save);
        toastPresenter = new ToastPresenter(getApplicationContext());
        userId = AppPreference.getUserId(this);

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photoCreator != null) {
                    // Destroys the previous creator before it is replaced.
                    photoCreator.destroy();
                }
                photoCreator = new ProfilePhotoCreator(GalleryProfileEditActivity.this);
                photoCreator.listener(new ProfilePhotoCreator.ProfilePhotoListener() {
                    @Override
                    public void onCreateUserProfilePhoto(Bitmap bitmap) {
                        photoView.setImageBitmap(bitmap);
                        // The files are written right after the preview is shown; save checks both
                        // file paths before uploading.
                        photoCreator.writeToFile();
                    }

                    @Override
                    public void onPermissionDenied() {
                        toastPresenter.showShortToast(getString(R.string.profile_photo_creator_permission_error));
                    }

                    @Override
                    public void onFailedToWritePhoto() {
                        toastPresenter.showShortToast(getString(R.string.profile_photo_creator_export_error));
                    }

                    @Override
                    public void onFailedToCreatePhoto() {
                        toastPresenter.showShortToast(getString(R.string.profile_photo_creator_acquisition_error));
                    }
                });
                photoCreator.showPicker();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        loadProfile();
    }

    private void loadProfile() {
        RetrofitConnection.getConnection(this).getProfile(userId, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                // The body is cast without a check; when it is null or has no profile, the fields
                // keep whatever they hold.
                ProfileContainer container = (ProfileContainer) response.body();
                if (container != null && container.getProfile() != null) {
                    Profile profile = container.getProfile();
                    nameEditText.setText(profile.getName());
                    introductionEditText.setText(profile.getIntroduction());
                    // The profile holds a path only, so the server URL is put in front; the
                    // placeholder shows until the image loads or when loading fails.
                    Glide.with(GalleryProfileEditActivity.this).load(BuildConfig.SERVER_URL + profile.getThumbnailPath())
                            .dontAnimate()
                            .placeholder(R.drawable.thumbnail_def)
                            .into(photoView);
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {

            }

            @Override
            public void onAllFailure() {
                // Only a failed load is reported to the user.
                toastPresenter.showShortToast(getString(R.string.network_error_message));
            }
        });
    }

    /**
     * A new photo is uploaded first only when both of its files were written.
     */
    private void save() {
        // A new non-cancellable dialog is made on each save; every end of the chain dismisses it,
        // either through onSaveFailed or in saveIntroduction.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.profile_update_status));
        progressDialog.show();

        // Both the thumbnail and the profile file must exist; if only one was written, the photo
        // step is skipped and only the texts are saved.
        if (photoCreator != null && photoCreator.getThumbnailPhoto() != null && photoCreator.getProfilePhoto() != null) {
            new ImageUploader(this)
                    .addPath(photoCreator.getThumbnailPhoto(), UploadType.THUMBNAIL)
                    .addPath(photoCreator.getProfilePhoto(), UploadType.PROFILE)
                    .listener(new ImageUploader.ImageUploadListener() {
                        @Override
                        public void onSuccess(HashMap<String, UploadType> files) {
                            HashMap<String, String> data = new HashMap<>();
                            // Each uploaded key is matched to a field by its type: THUMBNAIL gives
                            // thumbnailPath and any other type gives portraitPath. For example
                            // {"t.png": THUMBNAIL, "p.png": PROFILE} becomes {"thumbnailPath":
                            // "t.png", "portraitPath": "p.png"}.
                            for (String s : files.keySet()) {
                                data.put(files.get(s) == UploadType.THUMBNAIL ? "thumbnailPath" : "portraitPath", s);
                            }
                            // The name is saved only after the server accepts the new paths.
                            RetrofitConnection.getConnection(GalleryProfileEditActivity.this).updateThumbnail(data, new SaveListener() {
                                @Override
                                void onSaved() {
                                    saveName();
                                }
                            });
                        }

                        @Override
                        public void onFailed() {
                            onSaveFailed();
                        }

                        @Override
                        public void onError() {
                            onSaveFailed();
                        }
                    })
                    .upload();
        } else {
            // Without a new photo the chain starts at the name.
            saveName();
        }
    }

    private void saveName() {
        HashMap<String, String> data = new HashMap<>();
        // The name is sent exactly as typed, empty text included.
        data.put("userName", nameEditText.getText().toString());
        RetrofitConnection.getConnection(this).updateUserName(data, new SaveListener() {
            @Override
            void onSaved() {
                saveIntroduction();
            }
        });
    }

    private void saveIntroduction() {
        HashMap<String, String> data = new HashMap<>();
        data.put("introduction", introductionEditText.getText().toString());
        // The only step of the chain that sends the user id.
        RetrofitConnection.getConnection(this).updateUserData(userId, data, new SaveListener() {
            @Override
            void onSaved() {
                progressDialog.dismiss();
                // The broadcast goes out before finishing, so screens listening for the update
                // reload the new profile.
                LocalBroadcastManager.getInstance(GalleryProfileEditActivity.this).sendBroadcast(new Intent(UpdateReceiverFragment.ACTION_UPDATE));
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Ends the chain. Steps that already succeeded on the server are not undone, and the screen
     * stays open so the user can save again.
     */
    private void onSaveFailed() {
        progressDialog.dismiss();
        toastPresenter.showShortToast(getString(R.string.profile_edit_failed));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (photoCreator != null) {
            // Hands the result of the picker or camera to the creator; it stays null if the photo
            // was never tapped.
            photoCreator.handleResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (photoCreator != null) {
            // The creator asks for permissions itself, so it needs their results to continue or to
            // call onPermissionDenied.
            photoCreator.handleRequestPermissions(requestCode, permissions, grantResults);
        }
    }

    /**
     * Goes on to the next step only for a successful answer.
     */
    private abstract class SaveListener implements RetrofitConnection.OnResponseListener {
        /**
         * Called only when the server answered successfully; each step's listener moves on to the
         * next step here.
         */
        abstract void onSaved();

        @Override
        public void onResponse(Call call, Response response) {
            // A non-2xx answer stops the chain in the same way as a network failure.
            if (response.isSuccessful()) {
                onSaved();
            } else {
                onSaveFailed();
            }
        }

        @Override
        public void onFailure(Call call, Throwable t) {

        }

        @Override
        public void onAllFailure() {
            // A failed request ends the chain and shows the failure toast.
            onSaveFailed();
        }
    }
}
