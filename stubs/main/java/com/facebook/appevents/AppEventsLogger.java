// Stand-in for the Facebook SDK's app-event logger: it logs nowhere.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    public static void activateApp(Application application) {
    }

    public static void deactivateApp(Application application) {
    }
}
