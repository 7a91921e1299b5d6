package jp.co.evrerio.common.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;

/**
 * Wraps GCMRegistrar for callers. Only the application context is kept, never the caller's
 * activity.
 */
public class NotificationRegister {
    private Context context;
    AsyncTask<Void, Void, Void> mRegisterTask;
    private boolean isReceiverRegistered;


    /**
     * Receiving push messages
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        }
    };

    public NotificationRegister(Context ctxt) {
        // GCM calls and the receiver registration are tied to the application context rather than
        // to the caller's lifetime.
        this.context = ctxt.getApplicationContext();
    }
    
    public void handleRegistration() {
    	// The flag is stored before registering, so onMessage shows notifications as soon as
    	// messages arrive.
    	NotificationReminderManager.setReceiveNotification(context, true);
        registerNotification();
    }

    public void handleUnregistration() {
        GCMRegistrar.unregister(context.getApplicationContext());
        // Clearing the flag means messages that arrive before GCM confirms unregistration are no
        // longer shown.
        NotificationReminderManager.setReceiveNotification(context, false);
    }    
    
    public void onDestroy() {
        GCMRegistrar.onDestroy(context.getApplicationContext());
    }    
    
    /* 通知登録 */
    protected void registerNotification() {
        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(context);
        // checkDevice and checkManifest throw when GCM is unavailable or the manifest is
        // incomplete. In that case nothing below runs.
        GCMRegistrar.checkManifest(context);
        context.registerReceiver(mHandleMessageReceiver,
                new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
        isReceiverRegistered = true;

        final String regId = GCMRegistrar.getRegistrationId(context);
        // An empty id means the device is not registered with GCM. The new id arrives later
        // through onRegistered, not as a return value here.
        if (regId.equals("")) {
            // Automatically registers application on startup.
            GCMRegistrar.register(context, "" + CommonUtilities.getSenderId(context.getApplicationContext()));
        } else {
            // Device is already registered on GCM, check server.
            if (!GCMRegistrar.isRegisteredOnServer(context)) {
                // Try to register again, but not in the UI thread.
                final Context ctxt = context;
                // Registering with the server does network I/O, so it runs off the main thread.
                mRegisterTask = new AsyncTask<Void, Void, Void>() {
                	
                    @Override
                    protected Void doInBackground(Void... params) {
                        boolean registered = ServerUtilities.register(ctxt, regId);
                        // At this point all attempts to register with the app
                        // Server failed, so we need to unregister the device
                        // from GCM - the app will try to register again when
                        // it is restarted. Note that GCM will send an
                        // unregistered callback upon completion, but
                        // GCMIntentService.onUnregistered() will ignore it.
                        if (!registered) {
                            GCMRegistrar.unregister(ctxt);
                        }
                        return null;
                    }
                    
                    @Override
                    protected void onPostExecute(Void result) {
                    	// Once the task has finished, a null field means no server registration is
                    	// in flight.
                    	mRegisterTask = null;
                    }
                    
                };
                mRegisterTask.execute(null, null, null);
            }
        }
    }
    
    /**
     * Returns an empty string while the device is not registered.
     */
    public static String getRegistrationID(Context context) {
    	return GCMRegistrar.getRegistrationId(context);
    }
}
