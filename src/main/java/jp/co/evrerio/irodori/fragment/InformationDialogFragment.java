/*
 * Builds a custom dialog that shows the info message from a JsonInfoVersion. It shows an update
 * button when the stored version code is below the version code in that data; the button opens the
 * app's store page. The host activity is told when the fragment is destroyed. setJson must be
 * called before the dialog is created; without it only the close button is wired.
 */
package jp.co.evrerio.irodori.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import jp.co.evrerio.irodori.helper.AppPreference;
import jp.co.evrerio.irodori.network.JsonInfoVersion;
import jp.co.evrerio.irodori.view.InformationView;

public class InformationDialogFragment extends DialogFragment {

    private MaterialDialog infoDialog;
    private OnDestroyInfoDialogListener listener;
    private JsonInfoVersion json;

    public static InformationDialogFragment newInstance() {
        InformationDialogFragment fragment = new InformationDialogFragment();
        return fragment;
    }

    /**
     * Held only in this field and not written to any Bundle, so a recreated fragment starts with
     * json null.
     */
    public void setJson(JsonInfoVersion json) {
        this.json = json;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        InformationView informationView = new InformationView(getActivity());

        if (json != null) {
            informationView.setMessage(json.getInfo());

            // Update button shown only when the stored version is older: stored 10 against 12
            // shows it, 12 against 12 hides it.
            informationView.showUpdateButtonContainer(AppPreference.getVersionCode(getActivity())
                < json.getAppVersionCode());

            informationView.setOnClickUpdateButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAppPage();
                }
            });
        }

        informationView.setOnClickCloseButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                infoDialog.dismiss();
            }
        });

        builder.customView(informationView, false);
        infoDialog = builder.build();
        // The dialog is shown here as well as returned to the framework.
        infoDialog.show();
        return infoDialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener is set only if the activity implements the interface; otherwise onDestroy
        // notifies nobody.
        if (getActivity() instanceof OnDestroyInfoDialogListener) {
            listener = (OnDestroyInfoDialogListener) getActivity();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (listener != null) {
            listener.onDestroyInfoDialog();
        }
    }

    private void openAppPage() {
        // An ACTION_VIEW intent with the app's store listing address.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=jp.co.evrerio.irodori"));
        startActivity(intent);
    }

    public interface OnDestroyInfoDialogListener {
        void onDestroyInfoDialog();
    }
}
