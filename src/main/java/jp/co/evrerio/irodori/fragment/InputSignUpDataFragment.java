/*
 * Collects an email, user name, password and an optional profile photo, then signs the user up and
 * logs them in. A tap on register checks the fields and uploads the thumbnail and profile images
 * when a photo exists. It then sends the register request with the uploaded paths, stores the
 * returned user id and posts a login with the same credentials. One progress dialog stays up
 * across these chained calls, and whichever step ends the chain dismisses it. Picker and
 * permission results are passed to the current photo creator.
 */
package jp.co.evrerio.irodori.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.HashMap;

import jp.co.evrerio.irodori.BuildConfig;
import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.activity.SelectCategoryActivity;
import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.helper.Installation;
import jp.co.evrerio.irodori.helper.ProfilePhotoCreator;
import jp.co.evrerio.irodori.helper.ToastPresenter;
import jp.co.evrerio.irodori.model.UserStatus;
import jp.co.evrerio.irodori.model.retrofit.RegisterRequest;
import jp.co.evrerio.irodori.model.retrofit.User;
import jp.co.evrerio.irodori.network.ApiInterface;
import jp.co.evrerio.irodori.network.ImageUploader;
import jp.co.evrerio.irodori.network.RetrofitConnection;
import jp.co.evrerio.irodori.network.UploadType;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;

public class InputSignUpDataFragment extends Fragment {
    public static final String TAG = InputSignUpDataFragment.class.getSimpleName();
    public static final int PERMISSION_REQUEST = 101;

    private EditText emailEditText;
    private EditText userNameEditText;
    private EditText passwordEditText;
    private CircleImageView uploadPhotoButton;
    private Button registerButton;

    private ProgressDialog progressDialog;
    private ToastPresenter toastPresenter;
    private InputMethodManager inputMethodManager;
    /**
     * Set only when the host activity implements the interface, and told once login after
     * registration succeeds.
     */
    private InputFragmentCommunicator mCommunicator;
    /**
     * Current photo source. A photo tap replaces it, and registerUser reads it to decide whether
     * there is anything to upload.
     */
    private ProfilePhotoCreator photoCreator;
    /**
     * Rebuilt on every register tap. Upload callbacks fill its image paths before executeRegister
     * fills the remaining fields.
     */
    private User user;

    /**
     * Id parsed from the register response and handed to login and then to the next screen.
     */
    private int userId;

    /**
     * Root view inflated in onCreateView, used for its window token when hiding the keyboard and
     * to take focus away from the fields.
     */
    private LinearLayout mainLayout;

    /**
     * Lets the host activity react after the new account has also logged in.
     */
    public interface InputFragmentCommunicator {
        void onRegisterSuccess();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainLayout = (LinearLayout) inflater.inflate(R.layout.fragment_input_sign_up_data, container,false);
        return mainLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emailEditText = (EditText) view.findViewById(R.id.sign_up_input_email);
        userNameEditText = (EditText) view.findViewById(R.id.sign_up_user_name);
        passwordEditText = (EditText) view.findViewById(R.id.sign_up_user_password);
        uploadPhotoButton = (CircleImageView) view.findViewById(R.id.button_upload_photo);
        registerButton = (Button) view.findViewById(R.id.btn_register);
        // Only the password field gets the character filter. The email and name fields accept any
        // input and are checked later in isValidate.
        passwordEditText.setFilters(new InputFilter[]{filter});
        toastPresenter = new ToastPresenter(getActivity().getApplicationContext());

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh User per attempt, so image paths from an earlier failed attempt do not
                // carry over.
                user = new User();
                registerUser();
            }
        });

        uploadPhotoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Relies on inputMethodManager from onAttach. Hiding the keyboard and moving focus
                // to the root keeps the fields from holding focus while the picker is open.
                inputMethodManager.hideSoftInputFromWindow(mainLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                mainLayout.requestFocus();
                // The previous creator is destroyed before it is replaced, so later picker and
                // permission results reach only the new one.
                if ( photoCreator != null ) {
                    photoCreator.destroy();
                }
                photoCreator = new ProfilePhotoCreator(InputSignUpDataFragment.this);
                photoCreator.listener(new ProfilePhotoCreator.ProfilePhotoListener() {
                    @Override
                    public void onCreateUserProfilePhoto(Bitmap bitmap) {
                        uploadPhotoButton.setImageBitmap(bitmap);
                        photoCreator.writeToFile();
                    }

                    @Override
                    public void onFailedToWritePhoto() {
                        toastPresenter.showShortToast(getActivity().getString(R.string.profile_photo_creator_export_error));
                    }

                    @Override
                    public void onFailedToCreatePhoto() {
                        toastPresenter.showShortToast(getActivity().getString(R.string.profile_photo_creator_acquisition_error));
                    }

                    @Override
                    public void onPermissionDenied() {
                        toastPresenter.showShortToast(getActivity().getString(R.string.profile_photo_creator_permission_error));
                    }

                });
                // The picker's outcome returns through onActivityResult and
                // onRequestPermissionsResult, which both forward to this creator.
                photoCreator.showPicker();
            }

        });
    }

    /**
     * Shows a non-cancelable dialog before validating, so an invalid form only flashes it. When
     * both images exist, registration waits for the upload to succeed; otherwise it goes straight
     * to executeRegister.
     */
    private void registerUser() {

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.string_account_authenticating));
        progressDialog.show();

        if ( !isValidate() ) {
            progressDialog.dismiss();
            return;
        }
        // Disabled so a second tap cannot start a parallel registration. Each register or upload
        // failure path turns it back on.
        registerButton.setEnabled(false);

        // All three checks are needed. With no photo tap, or a photo that was never written, no
        // upload happens and the user registers without images.
        if ( photoCreator != null && photoCreator.getThumbnailPhoto() != null && photoCreator.getProfilePhoto() != null ) {
            ImageUploader uploader =
                new ImageUploader( getActivity() )
                    .addPath(photoCreator.getThumbnailPhoto(), UploadType.THUMBNAIL)
                    .addPath(photoCreator.getProfilePhoto(), UploadType.PROFILE)
            ;
            uploader.listener(new ImageUploader.ImageUploadListener() {
                @Override
                public void onSuccess(HashMap<String, UploadType> uploadedFiles) {
                    // Each key is an uploaded path and its value says which image it is. The
                    // thumbnail entry sets the thumbnail path and the profile entry sets the
                    // portrait path.
                    for ( String s : uploadedFiles.keySet() ) {
                        if ( uploadedFiles.get(s) == UploadType.THUMBNAIL ) {
                            user.setThumbnailPath(s);
                        }
                        else if ( uploadedFiles.get(s) == UploadType.PROFILE ) {
                            user.setPortraitPath(s);
                        }
                    }
                    executeRegister();
                }

                @Override
                public void onFailed() {
                    // Registration is abandoned here. failedToUploadPhoto dismisses the dialog,
                    // and the user can tap register again, which starts a new upload.
                    failedToUploadPhoto();
                    registerButton.setEnabled(true);
                }

                @Override
                public void onError() {
                    failedToUploadPhoto();
                    registerButton.setEnabled(true);
                    toastPresenter.showShortToast(getString(R.string.network_error_message));
                }
            });
            uploader.upload();
            // Without this return, registration would run before the upload finished.
            // executeRegister is called from onSuccess instead.
            return;
        }
        executeRegister();
    }

    /**
     * Completes the User from the current field values, device id and platform, then posts the
     * register call. On success it chains into login; otherwise it dismisses the dialog and
     * re-enables the button.
     */
    private void executeRegister() {

        RegisterRequest registerRequest = new RegisterRequest();
        user.setUserName(userNameEditText.getText().toString());
        user.setMailaddress(emailEditText.getText().toString());
        user.setPassword(passwordEditText.getText().toString());
        // The same User object is later read by login, so the device id set here is the one sent
        // with the login.
        user.setDevice_id(Installation.id(getActivity()));
        user.setPlatform(AppPreference.getAppPlatform().getIndex());

        registerRequest.setUser(user);

        // Uses the no-auth client, since the token only arrives later in the login response
        // header.
        RetrofitConnection connection = new RetrofitConnection(BuildConfig.SERVER_URL + "/", GsonConverterFactory.create(), ApiInterface.class, RetrofitConnection.getNoAuthClient());
        connection.connection().postRegister(registerRequest, new RetrofitConnection.OnResponseListener() {
            @Override
            public void onResponse(Call call, Response response) {
                if ( response.isSuccessful() ) {

                    // The local image files have already been uploaded and registered, so they are
                    // removed once the server accepts the account.
                    if ( photoCreator != null ) {
                        photoCreator.deleteFiles();
                    }

                    ResponseBody responseBody = (ResponseBody) response.body();
                    try {
                        // The body is read once as text and parsed as JSON holding an integer
                        // under "userId".
                        String responseString = responseBody.string();
                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            userId = jsonObject.getInt("userId");
                            AppPreference.setUserId(getActivity(),userId);
                            Log.d(TAG, "userId: " + userId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Chains straight into login with the credentials just registered. The dialog
                    // stays up until login ends.
                    login(user,userId);
                    Log.d( TAG, "saved user : " + user.getThumbnailPath() + " portfolio : " + user.getPortraitPath() );
                } else {
                    // The server rejected the registration. No login follows, so this branch must
                    // end the dialog itself.
                    progressDialog.dismiss();
                    toastPresenter.showShortToast(getString(R.string.error_login_msg));
                    registerButton.setEnabled(true);
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                Log.d(TAG, "register : " + t.getMessage());
                progressDialog.dismiss();
                registerButton.setEnabled(true);
            }

            @Override
            public void onAllFailure() {
                Log.d(TAG, "register : 失敗");
                progressDialog.dismiss();
                registerButton.setEnabled(true);
                toastPresenter.showShortToast(getString(R.string.network_error_message));
            }
        } );
    }

    private boolean isValidate() {
        boolean isValid = true;
        String email = emailEditText.getText().toString();
        String userName = userNameEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        if (email.isEmpty() && userName.isEmpty() && password.isEmpty()) {
            isValid = false;
            toastPresenter.showShortToast(getString(R.string.error_empty_field_msg));
        } else {
            if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                isValid = false;
            }
            if ( userName.isEmpty() ) {
                isValid = false;
            }
            if (password.isEmpty() || password.length() < 4) {
                isValid = false;
            }
            if ( !isValid ) {
                toastPresenter.showShortToast( getString(R.string.error_login_msg) );
            }
            Log.d(TAG, "is_input_valid: " + isValid);

        }

        return isValid;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands picker results to the creator that started the picker. A fragment recreated while
        // the picker was open has none, and the result is dropped.
        if (photoCreator != null) {
            photoCreator.handleResult(requestCode,resultCode,data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results go to the creator that asked for them, so it can continue opening the
        // picker.
        if (photoCreator != null) {
            photoCreator.handleRequestPermissions(requestCode, permissions, grantResults);
        }
    }

    /**
     * Keeps or drops each inserted chunk as a whole. Returning "" drops it, and returning source
     * keeps it as typed, so pasting "ab c" inserts nothing because the space fails the pattern. A
     * deletion passes an empty source, and returning "" still lets it go through.
     */
    InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,Spanned dest, int dstart, int dend) {
            if ( !source.toString().matches("^[0-9a-zA-Z@¥.¥_¥¥-]+$")) {
                return "";
            }
            return source;
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fetched here, before onViewCreated runs, because the photo tap handler uses it without a
        // null check.
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (context instanceof InputFragmentCommunicator) {
            mCommunicator = (InputFragmentCommunicator) context;
        }

    }

    @Override
    public void onDestroy() {
        // Releases the creator together with the fragment so it does not outlive the screen.
        if ( photoCreator != null ) {
            photoCreator.destroy();
        }
        super.onDestroy();
    }

    /**
     * Logs in with the credentials just registered. On success it marks login done with RESTRICTED
     * status and opens the category screen with the token and user id. On failure it closes the
     * activity.
     */
    private void login( User user, final int id ) {

        HashMap<String, String> userData = new HashMap<>();
        userData.put(ApiInterface.POST_LOGIN_KEY_MAILADDRESS, user.getMailaddress());
        userData.put(ApiInterface.POST_LOGIN_KEY_PASSWORD, user.getPassword());
        userData.put(ApiInterface.POST_LOGIN_KEY_DEVICE_ID,user.getDevice_id());
        // The map holds only strings, so the platform index is turned into text.
        userData.put(ApiInterface.POST_LOGIN_KEY_PLATFORM, AppPreference.getAppPlatform().getIndex() + "");

        RetrofitConnection connection = new RetrofitConnection(BuildConfig.SERVER_URL + "/", GsonConverterFactory.create(), ApiInterface.class, RetrofitConnection.getNoAuthClient());
        connection.connection().postLogin(userData, new RetrofitConnection.OnResponseDetailListener() {

            @Override
            public void onResponse(Call call, Response response) {
                // Dismissed first, so the dialog is gone on both the success and failure branches.
                // failedToLogin checks isShowing and will not dismiss it twice.
                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    toastPresenter.showShortToast(getString(R.string.string_registration_complete));

                    // The token header may be absent. The log records only whether it exists, and
                    // the extra is sent either way.
                    String xHeaderToken = response.headers().get(ApiInterface.KEY_JWT_HEADER_TOKEN);
                    Log.d(TAG,"TOKEN received: " + (xHeaderToken != null));

                    AppPreference.doneLoginProcess(getActivity());
                    AppPreference.setUserLoggedIn(getActivity(), UserStatus.RESTRICTED);

                    Intent intent = new Intent(getActivity(), SelectCategoryActivity.class);
                    intent.putExtra("key_token",xHeaderToken);
                    intent.putExtra("key_user_id",id);
                    // The next screen gets the token and id as extras, and the host is notified
                    // only after it has been started.
                    startActivity(intent);

                    if (mCommunicator != null) {
                        mCommunicator.onRegisterSuccess();
                    }
                } else {
                    failedToLogin();
                }
            }

            @Override
            public void unauthenticated(Call call, Response response) {
                Log.d(TAG,"unauthenticated: " + response.message());
                failedToLogin();
            }

            @Override
            public void clientError(Call call, Response response, String errorMsg) {
                Log.d(TAG,"clientError: " + response.message());
                failedToLogin();
            }

            @Override
            public void serverError(Call call, Response response) {
                Log.d(TAG,"serverError: " + response.message());
                failedToLogin();
            }

            @Override
            public void networkError(Call call, IOException e) {
                failedToLogin();
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                t.printStackTrace();
            }

            @Override
            public void onAllFailure() {
                failedToLogin();
            }

        });

    }

    /**
     * Only reached from login, after registration has already succeeded. Instead of re-enabling
     * the register button, it finishes the hosting activity.
     */
    private void failedToLogin() {
        if ( progressDialog != null && progressDialog.isShowing() ) {
            progressDialog.dismiss();
        }
        toastPresenter.showShortToast(getString(R.string.registration_complete_but_login_failed));
        getActivity().finish();
    }

    /**
     * Leaves the register button to its callers, which re-enable it right after this call.
     */
    private void failedToUploadPhoto() {
        if ( progressDialog != null && progressDialog.isShowing() ) {
            progressDialog.dismiss();
        }
        toastPresenter.showShortToast(getString(R.string.failed_to_upload_photo));
    }

}
