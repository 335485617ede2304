/*
 * Forwards an activity's lifecycle to the Facebook SDK through static state. onCreate stores the
 * activity, initializes the SDK and creates the callback manager that the other hooks use.
 * onDestroy clears both fields, and after that the result, resume and pause hooks do nothing,
 * because each checks its field for null first.
 */
package com.selvezo.cal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

/**
 * The app's bridge to the Facebook SDK, driven by MainActivity's lifecycle.
 */
public class Facebook {
    private static Activity mActivity = null;
    private static CallbackManager mCallbackManager = null;

    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        mActivity = activity;
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();
    }
    public static void onActivityResult(int request, int result, Intent intent) {
        if (mCallbackManager != null) mCallbackManager.onActivityResult(request, result, intent);
    }
    public static void onResume() {
        if (mActivity != null) AppEventsLogger.activateApp(mActivity.getApplication());
    }
    public static void onPause() {
        if (mActivity != null) AppEventsLogger.deactivateApp(mActivity.getApplication());
    }
    public static void onDestroy() {
        // Dropping the activity here keeps the static field from pointing at a destroyed activity.
        mActivity = null;
        mCallbackManager = null;
    }
}
