package jp.co.evrerio.irodori.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import jp.co.evrerio.irodori.R;
import jp.co.evrerio.irodori.helper.AppPreference;

/**
 * The palette hint over the painting screen. Opening it marks the hint as shown; a tap closes it.
 */
public class HintActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hint);

        AppPreference.setShownHint(this, AppPreference.ORDER_HINT_PALETTE, true);
        findViewById(R.id.hint_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
