package jp.co.evrerio.irodori;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.orhanobut.hawk.Hawk;

import jp.co.evrerio.irodori.model.gen.EZSQL;

/**
 * Opens the local database and initialises Hawk (which keeps the API token) and the Facebook SDK
 * before any screen starts.
 */
public class BaseApplication extends Application {

    /**
     * Set by Sketch.onUpgrade while the database is opened here; MainActivity reads it to decide
     * whether the sketches must be downloaded again.
     */
    public boolean onUpdateDBVersion2;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application itself is passed, so Sketch.onUpgrade can set the flag above.
        EZSQL.init(this);
        Hawk.init(this).build();
        // Does nothing when FacebookInitProvider has already run; hosts that run no providers need it.
        FacebookSdk.sdkInitialize(this);
    }
}
