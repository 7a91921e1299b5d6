// Stand-in for GCMRegistrar of the GCM client helper library (gcm.jar), which no registry serves.
// The push service is not rebuilt: register answers at once with a made-up registration id,
// handed to the app's own GCM service as the REGISTRATION intent.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String TAG = "GCMRegistrar";

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /**
     * Every device is taken as able to receive pushes.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * The manifest is not checked; a missing GCM service only means register delivers nothing.
     */
    public static void checkManifest(Context context) {
    }

    /**
     * Returns "" while the device is not registered.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        sendToGCMService(context, intent);
    }

    public static void unregister(Context context) {
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
        sendToGCMService(context, intent);
    }

    public static void onDestroy(Context context) {
    }

    public static boolean isRegisteredOnServer(Context context) {
        return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).apply();
    }

    static void setRegistrationId(Context context, String regId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Starts the app's own service that extends GCMBaseIntentService with the intent.
     */
    private static void sendToGCMService(Context context, Intent intent) {
        ServiceInfo[] services = null;
        try {
            services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e.toString());
        }
        if (services != null) {
            for (ServiceInfo service : services) {
                try {
                    Class<?> cls = Class.forName(service.name, false, context.getClassLoader());
                    if (GCMBaseIntentService.class.isAssignableFrom(cls)) {
                        intent.setClassName(context, service.name);
                        context.startService(intent);
                        return;
                    }
                } catch (ClassNotFoundException e) {
                    Log.w(TAG, e.toString());
                }
            }
        }
        Log.w(TAG, "no GCM service in the manifest");
    }
}
