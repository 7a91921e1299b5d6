/*
 * Lets the user pick a profile image from the gallery or take one with the camera, then holds it
 * as a full bitmap plus a 300 by 300 thumbnail. showPicker opens a two-item dialog. The choice
 * starts a gallery pick, or a camera capture into a new MediaStore entry after a runtime
 * permission check on Android M and later. The host Activity or Fragment must forward its activity
 * result to handleResult and its permission result to handleRequestPermissions, which decode the
 * image and report to the listener. writeToFile then saves both bitmaps as cache files whose paths
 * deleteFiles removes, and destroy drops the host and bitmaps.
 */
package jp.co.evrerio.irodori.helper;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.evrerio.irodori.R;

public class ProfilePhotoCreator {

    private static final int PERMISSION_REQUEST = 101;
    private static final int COMMON_PROFILE_IMAGE_SIZE = 300;

    /**
     * Request codes for the two picks; handleResult tells the branches apart only by these, so the
     * host must pass its callback's request code through unchanged.
     */
    private int GALLERY = 1, CAMERA = 2;

    private Fragment fragment;
    private Activity activity;
    private Bitmap userProfileBitmap;
    private Bitmap thumbnailBitmap;

    private Uri captureUri;

    private String profilePhoto;
    private String thumbnailPhoto;
    private ProfilePhotoListener listener;

    /**
     * Accepts either host type as Object, testing Activity first; anything else, null included,
     * throws IllegalArgumentException, so exactly one of activity and fragment ends up set.
     */
    public ProfilePhotoCreator(Object object) {
        if (object instanceof Activity) {
            activity = (Activity) object;
        } else if (object instanceof Fragment) {
            fragment = (Fragment) object;
        }
        if (activity == null && fragment == null) {
            throw new IllegalArgumentException("ProfilePhotoCreator construct parameter (activity or fragment) must not be null.");
        }
    }

    public String getThumbnailPhoto() {
        return thumbnailPhoto;
    }

    public String getProfilePhoto() {
        return profilePhoto;
    }

    public void listener(ProfilePhotoListener listener) {
        this.listener = listener;
    }

    public void showPicker() {
        AlertDialog.Builder pictureDialog = new AlertDialog.Builder(getActivity());
        String[] pictureDialogItems = {
                getActivity().getString(R.string.select_photo_from_gallery),
                getActivity().getString(R.string.select_photo_from_camera)
        };
        // The which index follows the order of pictureDialogItems, 0 for gallery and 1 for camera,
        // so reordering the array means reordering the cases.
        pictureDialog.setItems(pictureDialogItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        choosePhotoFromGallery();
                        break;
                    case 1:
                        takePhotoFromCamera();
                        break;
                }
            }
        });
        pictureDialog.show();
    }

    /**
     * Call after handleResult has filled the bitmaps. Each path field is set only when its
     * onCompress callback runs, and a compress failure leaves the earlier value. An IOException
     * from the first write skips the second and is reported through onFailedToWritePhoto.
     */
    public void writeToFile() {
        try {
            FileUtil.writeToCacheFile(getActivity(), userProfileBitmap, true, "cache_profile.jpeg", new FileUtil.CompressListener() {
                @Override
                public void onCompress(String url) {
                    profilePhoto = url;
                }

                @Override
                public void onCompressFailed() {

                }
            });
            FileUtil.writeToCacheFile(getActivity(), thumbnailBitmap, true, "cache_thumbnail.jpeg", new FileUtil.CompressListener() {
                @Override
                public void onCompress(String url) {
                    thumbnailPhoto = url;
                }

                @Override
                public void onCompressFailed() {

                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onFailedToWritePhoto();
            }
        }
    }

    /**
     * Removes only the paths writeToFile recorded, skipping null or empty ones; destroy does not
     * clear these fields.
     */
    public void deleteFiles() {
        if (thumbnailPhoto != null && !thumbnailPhoto.isEmpty()) {
            FileUtil.deleteTempProfileFile(thumbnailPhoto);
        }
        if (profilePhoto != null && !profilePhoto.isEmpty()) {
            FileUtil.deleteTempProfileFile(profilePhoto);
        }
    }

    /**
     * Request codes other than GALLERY and CAMERA are ignored. On success both bitmaps are
     * replaced and the listener gets the thumbnail; extractThumbnail scales and center-crops, so a
     * 1200 by 800 photo becomes the middle 300 by 300 of a 450 by 300 scaled copy.
     */
    public void handleResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick leaves the previous bitmaps as they were.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        if (requestCode == GALLERY) {
            // A gallery result with no data intent is dropped without any callback.
            if (data != null) {
                Uri contentURI = data.getData();
                try {
                    userProfileBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), contentURI);
                    thumbnailBitmap = ThumbnailUtils.extractThumbnail(userProfileBitmap, COMMON_PROFILE_IMAGE_SIZE, COMMON_PROFILE_IMAGE_SIZE);
                    if (listener != null) {
                        // Only the value handed to the listener goes through
                        // PhotoUtil.rotateImageIfRequired with the picked URI; the camera branch
                        // passes the thumbnail as is.
                        listener.onCreateUserProfilePhoto(PhotoUtil.rotateImageIfRequired(thumbnailBitmap, getActivity(), contentURI));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onFailedToCreatePhoto();
                    }
                }
            }
        } else if (requestCode == CAMERA) {
            try {
                // The camera wrote to captureUri through EXTRA_OUTPUT, so the result intent is not
                // read; the URI comes from the last callCameraIntent on this instance.
                userProfileBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), captureUri);
                thumbnailBitmap = ThumbnailUtils.extractThumbnail(userProfileBitmap, COMMON_PROFILE_IMAGE_SIZE, COMMON_PROFILE_IMAGE_SIZE);
                if (listener != null) {
                    listener.onCreateUserProfilePhoto(thumbnailBitmap);
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onFailedToCreatePhoto();
                }
            }
        }
    }

    /**
     * Other request codes are ignored. On a full grant the camera launches directly, resuming the
     * flow that checkPermission paused.
     */
    public void handleRequestPermissions(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST:
                boolean isPermitted = grantResults.length > 0;
                // A single denied permission counts as denial, and so does an empty grantResults,
                // which a dismissed prompt gives.
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        isPermitted = false;
                        break;
                    }
                }
                if (isPermitted) {
                    callCameraIntent();
                } else {
                    if (listener != null) {
                        listener.onPermissionDenied();
                    }
                }
                break;
        }
    }

    /**
     * After this getActivity returns null, so showPicker, handleResult and writeToFile must not
     * run again; the listener and path fields are kept.
     */
    public void destroy() {
        activity = null;
        fragment = null;
        userProfileBitmap = null;
        thumbnailBitmap = null;
    }

    private void choosePhotoFromGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, GALLERY);
    }

    /**
     * On M and later the camera opens here only if both permissions are already held; otherwise it
     * opens later from handleRequestPermissions.
     */
    private void takePhotoFromCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermission()) {
                callCameraIntent();
            }
        } else {
            callCameraIntent();
        }
    }

    /**
     * Inserts an empty MediaStore image row titled with the current millisecond time and a JPEG
     * MIME type, and gives its content URI to the camera app as the output target; captureUri is
     * kept for handleResult.
     */
    private void callCameraIntent() {
        String filename = System.currentTimeMillis() + ".jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        captureUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        startActivityForResult(intent, CAMERA);
    }

    /**
     * Collects only the missing ones of CAMERA and WRITE_EXTERNAL_STORAGE; if any is missing it
     * requests them and returns false, leaving the launch to the permission callback. Below M it
     * returns true.
     */
    private Boolean checkPermission() {
        if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
            List<String> permissionArrayList = new ArrayList<>();
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionArrayList.add(Manifest.permission.CAMERA);
            }
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionArrayList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissionArrayList.size() > 0) {
                requestPermissions(permissionArrayList.toArray(new String[permissionArrayList.size()]), PERMISSION_REQUEST);
                return false;
            }
        }
        return true;
    }

    /**
     * With a fragment host this is the fragment's current Activity, which is null while the
     * fragment is detached.
     */
    private Activity getActivity() {
        return fragment != null ? fragment.getActivity() : activity;
    }

    /**
     * Starting through the fragment delivers the result to the fragment rather than its Activity,
     * so the forwarding to handleResult belongs in whichever host was passed in.
     */
    private void startActivityForResult(Intent intent, int requestCode) {
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        } else if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private int checkSelfPermission(String permission) {
        return getActivity().checkSelfPermission(permission);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissions(String[] permissions, int requestCode) {
        if (activity != null) {
            activity.requestPermissions(permissions, requestCode);
        } else if (fragment != null) {
            fragment.requestPermissions(permissions, requestCode);
        }
    }

    /**
     * onCreateUserProfilePhoto gets the thumbnail, onPermissionDenied a refused permission
     * request, onFailedToCreatePhoto a decode IOException and onFailedToWritePhoto an IOException
     * in writeToFile.
     */
    public interface ProfilePhotoListener {

        void onCreateUserProfilePhoto(Bitmap thumbnail);

        void onPermissionDenied();

        void onFailedToWritePhoto();

        void onFailedToCreatePhoto();
    }
}
