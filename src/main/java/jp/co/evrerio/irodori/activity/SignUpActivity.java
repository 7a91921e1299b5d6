package jp.co.evrerio.irodori.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import jp.co.evrerio.irodori.fragment.InputSignUpDataFragment;
import jp.co.evrerio.irodori.receiver.LoginReceiver;

/**
 * Hosts the sign-up form. The form opens the main screen itself after registering, so this screen
 * then closes together with the login screen.
 */
public class SignUpActivity extends AppCompatActivity implements InputSignUpDataFragment.InputFragmentCommunicator {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new InputSignUpDataFragment())
                    .commit();
        }
    }

    @Override
    public void onRegisterSuccess() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(LoginReceiver.ActionDoneLogin));
        finish();
    }
}
