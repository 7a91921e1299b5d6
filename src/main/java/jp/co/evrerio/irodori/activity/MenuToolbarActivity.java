/*
 * Base activity whose back key first closes an open toolbar menu and only otherwise does the
 * normal back action; subclasses must assign toolbar before back can be pressed.
 */
package jp.co.evrerio.irodori.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import jp.co.evrerio.irodori.view.ViewToolbar;

public class MenuToolbarActivity extends AppCompatActivity {
    protected ViewToolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        if (toolbar.isMenuOpen()) {
            toolbar.toggleMenu();
        } else {
            super.onBackPressed();
        }
    }


}
