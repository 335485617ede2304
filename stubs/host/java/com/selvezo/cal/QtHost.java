// Stand-in for the Qt/C++ side of the app, a host that is not in this repository: a Robolectric
// shadow that implements MainActivity's native callbacks which the Java code calls. It records each
// call with its arguments, keeps the app state and properties it is given, computes geoDistance and
// answers getLogLevel and getDistanceFilter from its own settings.
package com.selvezo.cal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(MainActivity.class)
public class QtHost extends ShadowActivity {
    // Each callback as its name followed by its arguments, e.g. "errorReceived[error]"
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public static final Map<String, String> properties = Collections.synchronizedMap(new HashMap<String, String>());
    public static volatile int appState = 0;
    public static int logLevel = 0;
    public static int distanceFilter = 0;

    public static void reset() {
        calls.clear();
        properties.clear();
        appState = 0;
        logLevel = 0;
        distanceFilter = 0;
    }

    private static void record(String name, Object... args) {
        calls.add(name + Arrays.toString(args));
    }

    @Implementation
    protected static void setAppProperty(String key, String value) {
        record("setAppProperty", key, value);
        properties.put(key, value);
    }

    @Implementation
    protected static void setAppState(int state) {
        record("setAppState", state);
        appState = state;
    }

    @Implementation
    protected static int getAppState() {
        return appState;
    }

    @Implementation
    protected static void addContact(String id, String name, String icon, String type, String phone, String email) {
        record("addContact", id, name, icon, type, phone, email);
    }

    @Implementation
    protected static void finalizeContacts() {
        record("finalizeContacts");
    }

    @Implementation
    protected static void contactsProgress(int percent) {
        record("contactsProgress", percent);
    }

    @Implementation
    protected static void contactsFinished(String status, String error) {
        record("contactsFinished", status, error);
    }

    @Implementation
    protected static void invitesSent(String action, String phones, String sid) {
        record("invitesSent", action, phones, sid);
    }

    @Implementation
    protected static void messagePosted(String apns, String aid, String action, String sid) {
        record("messagePosted", apns, aid, action, sid);
    }

    @Implementation
    protected static void permissionChanged(String permission, int granted) {
        record("permissionChanged", permission, granted);
    }

    @Implementation
    protected static void backPressed() {
        record("backPressed");
    }

    @Implementation
    protected static void errorReceived(String msg) {
        record("errorReceived", msg);
    }

    @Implementation
    protected static void locationChanged(double lat, double lng) {
        record("locationChanged", lat, lng);
    }

    // Great-circle distance in meters
    @Implementation
    protected static double geoDistance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    @Implementation
    protected static void imagePickerChanged(String uri, int rotate) {
        record("imagePickerChanged", uri, rotate);
    }

    @Implementation
    protected static void notificationReceived(String id, String type, String url, String body) {
        record("notificationReceived", id, type, url, body);
    }

    @Implementation
    protected static void eventCreated(String id) {
        record("eventCreated", id);
    }

    @Implementation
    protected static int getLogLevel() {
        return logLevel;
    }

    @Implementation
    protected static int getDistanceFilter() {
        return distanceFilter;
    }
}
