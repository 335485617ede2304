/*
 * Robolectric tests of MainActivity's static bridge to the Qt side. Each test launches the
 * activity, usually through started(), then calls a static MainActivity method as the Qt code
 * would. It then checks the intents started, the files written, the provider rows inserted and the
 * calls recorded by QtHost. setUp resets MainActivity's static fields, FileProvider's root cache,
 * the AsyncTask executor, QtHost and TestProvider before every test. The helpers install fake
 * handler apps in the shadow package manager, serve bytes over a local HTTP server and pop the
 * next intent started by the activity.
 */
package com.selvezo.cal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.support.v4.content.FileProvider;
import android.view.WindowManager;

import com.fensazo.crossandlight.JJRMenuActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // One pixel
    static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    // A JPEG holding only an EXIF orientation of 6 (rotate 90)
    static final byte[] JPEG = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
            'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xd9};

    Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that tests can drive later lifecycle steps, new intents and configuration changes on
     * the same activity.
     */
    ActivityController<MainActivity> controller;
    /**
     * The activity from the latest launch; next() and external() read from it.
     */
    MainActivity a;

    @Before
    public void setUp() throws Exception {
        // MainActivity keeps its state in statics: each test starts from a fresh process's
        for (String name : "mInit mContactsTask mContactsRunning mLocationManager mLocationListener mLastLocation mParams mMsg mPath".split(" ")) {
            // Each named static is reset, booleans to false and every other field to null. A
            // primitive of another type would reject the null, and a name that MainActivity lacks
            // makes getDeclaredField throw in setUp.
            Field f = MainActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, f.getType() == boolean.class ? false : null);
        }
        // FileProvider keeps the roots of the first test's files folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Background tasks run inline, so contact loading and downloads finish inside the method
        // that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        QtHost.reset();
        // TestProvider keeps its rows, inserted values and refuse flag in statics shared by every
        // provider instance. Clearing them keeps one test's fixtures out of the next test.
        TestProvider.rows.clear();
        TestProvider.inserted.clear();
        TestProvider.refuse = false;
    }

    MainActivity launch(Intent intent) {
        // Drives the activity from create through resume and keeps the controller for later
        // lifecycle steps.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return a = controller.get();
    }

    // Launched from the launcher, then the Qt side's initMain()
    MainActivity started(String... permissions) {
        // Grants the permissions before launch, so any check made while starting already sees
        // them.
        shadowOf(app).grantPermissions(permissions);
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // initMain runs after the activity exists, as it does from the Qt side.
        // incomingIntentsReachTheQtSide shows that a share arriving earlier is handed over only at
        // this call.
        MainActivity.initMain();
        return a;
    }

    // Installs an app whose activity takes the intents of this filter
    static void handles(String component, IntentFilter filter) {
        // unflattenFromString reads "package/.Class", and the leading dot expands to the package,
        // so "com.example.sms/.Main" names com.example.sms.Main.
        ComponentName c = ComponentName.unflattenFromString(component);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(c);
        // Implicit intents sent through startActivity carry CATEGORY_DEFAULT, so the filter has to
        // list it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(c, filter);
    }

    static void picker() throws Exception {
        IntentFilter f = filter(Intent.ACTION_GET_CONTENT, null, "image/*");
        f.addCategory(Intent.CATEGORY_OPENABLE);
        handles("com.example.files/.Main", f);
    }

    static IntentFilter filter(String action, String scheme, String type) throws Exception {
        IntentFilter f = new IntentFilter(action);
        if (scheme != null) f.addDataScheme(scheme);
        // addDataType can throw MalformedMimeTypeException, which is why these helpers declare
        // throws Exception.
        if (type != null) f.addDataType(type);
        return f;
    }

    Intent next() {
        // Pops the oldest unread intent that activity a started, or gives null when none is
        // pending.
        return shadowOf(a).getNextStartedActivity();
    }

    static boolean got(String call) {
        // Each call in QtHost.calls is a string of the form "name[args]", and the asserts build
        // the same form.
        return QtHost.calls.contains(call);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    File external(String name) {
        return new File(a.getExternalFilesDir(null), name);
    }

    static HttpServer serve(byte[] body) throws Exception {
        // Port 0 lets the system choose a free port, which callers read back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Every path gets status 200 and the whole body, with a Content-Length that matches
            // it.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        return server;
    }

    @Test
    public void startReportsAppStatesAndBack() {
        started();
        // Pause reports state 1 and resume reports 0. After the back press, pause, stop and
        // destroy report 1, 2 and 3; started() itself reports nothing.
        controller.pause().resume();
        a.onBackPressed();
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("setAppState[1]", "setAppState[0]", "backPressed[]", "setAppState[1]", "setAppState[2]",
                "setAppState[3]"), QtHost.calls);
    }

    @Test
    public void incomingIntentsReachTheQtSide() {
        // A share that arrives before initMain() is handed over when initMain() runs
        launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi there"));
        assertTrue(QtHost.calls.isEmpty());
        MainActivity.initMain();
        // The shared text becomes a launch:url property "/share?&text=" followed by the
        // form-encoded text, with the space turned into "+".
        assertEquals("[setAppProperty[launch:url, /share?&text=hi+there]]", QtHost.calls.toString());

        QtHost.calls.clear();
        // A relaunch carrying id, type, msg and launch:url extras is reported as
        // notificationReceived, with its arguments in the order id, type, url, msg.
        controller.newIntent(new Intent().putExtra("id", "7").putExtra("type", "chat").putExtra("msg", "Hello")
                .putExtra("launch:url", "/inbox"));
        assertEquals("[notificationReceived[7, chat, /inbox, Hello]]", QtHost.calls.toString());

        QtHost.calls.clear();
        Bundle applink = new Bundle();
        applink.putString("target_url", "https://ex.com/p");
        // The app link's data bundle is written as JSON with its slashes escaped, URL-encoded, and
        // appended to the view URL as al_applink_data. The id, type and msg arguments are null.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://ex.com/p")).putExtra("al_applink_data", applink));
        assertEquals("[notificationReceived[null, null, https://ex.com/p?&al_applink_data="
                + "%7B%22target_url%22%3A%22https%3A%5C%2F%5C%2Fex.com%5C%2Fp%22%7D, null]]", QtHost.calls.toString());
    }

    @Test
    public void showMainRefreshesTheToken() {
        started();
        MainActivity.showMain();
        assertEquals("fcm://" + FirebaseInstanceId.getInstance().getToken(), MainActivity.deviceId);
    }

    @Test
    public void pickedFileIsCopiedWithItsRotation() throws Exception {
        started(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        picker();
        Robolectric.setupContentProvider(TestProvider.class, "media");
        File source = new File(app.getCacheDir(), "photo.jpg");
        Files.write(source.toPath(), JPEG);
        // TestProvider answers the picked content URI with one row whose _data column points at
        // the JPEG and whose orientation column is 0.
        TestProvider.rows.put("/images/1", new Object[][] {{"_data", "orientation"}, {source.getPath(), 0}});

        MainActivity.showImagePicker("");
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        // The picked image is copied to cal.jpg in the external files folder. The reported
        // rotation of 90 matches the file's EXIF orientation 6 and not the row's 0.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/1")));

        String url = QtHost.properties.get("image:picker:url");
        // The reported URL is the copy's file URL followed by a query string.
        assertTrue(url, url.startsWith("file://" + external("cal.jpg").getPath() + "?"));
        assertArrayEquals(JPEG, Files.readAllBytes(external("cal.jpg").toPath()));
        assertEquals("90", QtHost.properties.get("image:picker:rotate"));
        assertTrue(got("imagePickerChanged[" + url + ", 90]"));
    }

    @Test
    public void pickerResultBranches() throws Exception {
        started(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A content-only source is copied and typed from its header
        Robolectric.setupContentProvider(TestProvider.class, "media");
        TestProvider.file = new File(app.getCacheDir(), "picked");
        // Bytes that begin with "BM" give the copy a .bmp extension.
        byte[] bmp = {'B', 'M', 6, 0, 0, 0};
        Files.write(TestProvider.file.toPath(), bmp);
        // The test calls onActivityResult directly with request code 124124, which is handled as a
        // picker result without a started picker.
        a.onActivityResult(124124, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/2")));
        assertTrue(QtHost.properties.get("image:picker:url").startsWith("file://" + external("cal.bmp").getPath() + "?"));
        assertArrayEquals(bmp, Files.readAllBytes(external("cal.bmp").toPath()));
        // A content-only JPEG keeps its EXIF rotation
        Files.write(TestProvider.file.toPath(), JPEG);
        a.onActivityResult(124124, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/2")));
        assertEquals("90", QtHost.properties.get("image:picker:rotate"));
        // No data
        a.onActivityResult(124124, Activity.RESULT_OK, null);
        // A successful result with no intent is reported as errorReceived[error].
        assertTrue(got("errorReceived[error]"));
        // Cancelled
        QtHost.calls.clear();
        // A cancelled result makes no Qt call at all.
        a.onActivityResult(124124, Activity.RESULT_CANCELED, null);
        assertTrue(QtHost.calls.isEmpty());
    }

    @Test
    public void cameraPhotoIsReportedAndScanned() throws Exception {
        started(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        handles("com.example.camera/.Main", filter("android.media.action.IMAGE_CAPTURE", null, null));
        MainActivity.showCameraPicker("");
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra("output");
        // The camera gets a FileProvider content URI for cal.jpg under the files root, not a file
        // URI.
        assertEquals("content://com.selvezo.cal.fileprovider/files/cal.jpg", output.toString());

        // The test stands in for the camera: it writes the JPEG where the output URI points, then
        // delivers a result with no data.
        Files.write(external("cal.jpg").toPath(), JPEG);
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, null);
        String file = Uri.fromFile(external("cal.jpg")).toString();
        assertTrue(QtHost.properties.get("image:picker:url").startsWith(file + "?"));
        assertEquals("90", QtHost.properties.get("image:picker:rotate"));
        // The photo is announced to the media scanner under its file URI.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", scan.getAction());
        assertEquals(file, scan.getDataString());
    }

    @Test
    public void permissionsAreRequestedAndResumeTheAction() throws Exception {
        started();
        picker();
        MainActivity.showImagePicker("");
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // With WRITE_EXTERNAL_STORAGE missing, showImagePicker asks for the permission instead of
        // opening the picker. Robolectric also records the request as a started
        // REQUEST_PERMISSIONS intent, which next() consumes here.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next().getAction());

        // A denial starts nothing more and reports permission 0 for the photos group.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(next());
        assertTrue(got("permissionChanged[photos, 0]"));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permission is granted, the same result reruns the pending picker, which opens
        // as a chooser.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_CHOOSER, next().getAction());
        assertTrue(got("permissionChanged[photos, 1]"));

        // Contacts refused
        MainActivity.getContacts();
        request = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // A refused contacts request finishes with an empty first argument and
        // error-no-permission.
        assertTrue(got("contactsFinished[, error-no-permission]"));
        assertTrue(got("permissionChanged[contacts, 0]"));
    }

    @Test
    public void settingsOpenTheAppsOrTheSystems() {
        started();
        // "settings-app" opens this app's details page, addressed by its package, while "settings"
        // opens the system settings.
        MainActivity.showSettings("settings-app");
        Intent intent = next();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.selvezo.cal", intent.getDataString());
        MainActivity.showSettings("settings");
        assertEquals(Settings.ACTION_SETTINGS, next().getAction());
    }

    @Test
    public void smsGoesToThePhonesWithTheImage() throws Exception {
        started(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This SMS app accepts smsto intents that carry an image type, so the attachment is kept.
        handles("com.example.sms/.Main", filter(Intent.ACTION_SENDTO, "smsto", "image/*"));
        // Phone numbers are reduced to digits and each is followed by ";", so "+1 (555) 010-2000"
        // becomes 15550102000.
        MainActivity.showSMS("invite", "+1 (555) 010-2000, 555-3000", "Join", Base64.encodeToString(PNG, 0), "png", "s1");
        Intent intent = next();
        assertEquals("smsto:15550102000;5553000;", intent.getDataString());
        assertEquals("Join", intent.getStringExtra("sms_body"));
        // The decoded image is saved as 001cal.png in the external files folder and attached
        // through the FileProvider.
        assertEquals("content://com.selvezo.cal.fileprovider/files/001cal.png", intent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertArrayEquals(PNG, Files.readAllBytes(external("001cal.png").toPath()));
        // invitesSent echoes the type, the raw recipient string and the trailing id.
        assertTrue(got("invitesSent[invite, +1 (555) 010-2000, 555-3000, s1]"));
    }

    @Test
    public void smsWithAnImageNoAppTakesIsRetriedWithout() throws Exception {
        started(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This SMS app declares no data type, so an smsto intent that carries an image finds no
        // handler.
        handles("com.example.sms/.Main", filter(Intent.ACTION_SENDTO, "smsto", null));
        MainActivity.showSMS("invite", "555", "Join", Base64.encodeToString(PNG, 0), "png", "s1");
        // The retried intent keeps the recipients, drops EXTRA_STREAM, and QtHost records exactly
        // one call.
        Intent intent = next();
        assertEquals("smsto:555;", intent.getDataString());
        assertNull(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(1, QtHost.calls.size());
    }

    @Test
    public void emailGoesToTheAddresses() throws Exception {
        started(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        handles("com.example.mail/.Main", filter(Intent.ACTION_SENDTO, "mailto", null));
        // The comma-separated recipients go into EXTRA_EMAIL and the bcc argument into EXTRA_BCC;
        // the invitesSent report joins the recipients and the bcc with commas.
        MainActivity.showEmail("invite", "a@x.org,b@x.org", "Subj", "Body", "c@x.org", Base64.encodeToString(PNG, 0), "png", "s2");
        Intent intent = next();
        // The data URI is a bare "mailto:", so the addresses travel only as extras.
        assertEquals("mailto:", intent.getDataString());
        assertArrayEquals(new String[] {"a@x.org", "b@x.org"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"c@x.org"}, intent.getStringArrayExtra(Intent.EXTRA_BCC));
        assertEquals("Subj", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("content://com.selvezo.cal.fileprovider/files/002cal.png", intent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(got("invitesSent[invite, a@x.org,b@x.org,c@x.org, s2]"));
    }

    @Test
    public void mapsOpenInTheMapsAppElseAViewerElseError() throws Exception {
        started();
        // checkActivities(true) makes startActivity throw when no installed activity matches, so a
        // missing app surfaces as an error.
        shadowOf(app).checkActivities(true);
        handles("com.google.android.apps.maps/com.google.android.maps.MapsActivity", filter(Intent.ACTION_VIEW, "http", null));
        // The first coordinate pair is the start and the second the destination: 1.5,2.5 to
        // 3.5,4.5.
        MainActivity.showMaps("Hall", 1.5, 2.5, 3.5, 4.5, null);
        Intent intent = next();
        assertEquals("com.google.android.apps.maps", intent.getComponent().getPackageName());
        assertEquals("http://maps.google.com/maps?saddr=1.5,2.5&daddr=3.5,4.5", intent.getDataString());

        // Once the maps activity is removed, no http viewer is left and the call reports
        // errorReceived.
        shadowOf(app.getPackageManager()).removeActivity(intent.getComponent());
        MainActivity.showMaps("Hall", 1.5, 2.5, 3.5, 4.5, null);
        assertTrue(got("errorReceived[Unable to find maps application]"));
        handles("com.example.browser/.Main", filter(Intent.ACTION_VIEW, "http", null));
        MainActivity.showMaps("Hall", 1.5, 2.5, 3.5, 4.5, null);
        // With a browser installed, the view intent goes out without a component, so any matching
        // handler can take it.
        assertNull(next().getComponent());
    }

    @Test
    public void shareOpensAChooserAndReportsThePost() {
        started(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without an image, the share is a text/plain ACTION_SEND inside a chooser, and the link
        // travels in ORIGINATING_URI rather than in the text.
        MainActivity.showShareApp("post", "app", "Look", "https://x.org/y", null, null, "s3");
        Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("https://x.org/y", send.getStringExtra("android.intent.extra.ORIGINATING_URI"));
        // messagePosted reports "otherapp", an empty second field, then the type and the id.
        assertTrue(got("messagePosted[otherapp, , post, s3]"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savedMediaIsDownloadedTypedAndInsertedOncePermitted() throws Exception {
        started();
        HttpServer server = serve(PNG);
        try {
            // saveMedia returns true once the download is written, even though the storage
            // permission is not yet granted.
            assertTrue(MainActivity.saveMedia("image", "http://localhost:" + server.getAddress().getPort() + "/p"));
        } finally {
            server.stop(0);
        }
        assertArrayEquals(PNG, Files.readAllBytes(external("image-cal.png").toPath()));
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Granting reports permissionChanged[save, 1] and nothing else to the Qt side.
        assertEquals("[permissionChanged[save, 1]]", QtHost.calls.toString());
        // The picture reached the gallery: its row was inserted and kept
        ShadowContentResolver media = shadowOf(app.getContentResolver());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media.getInsertStatements().get(0).getUri());
        assertTrue(media.getDeleteStatements().isEmpty());
        // The video type with an unreachable address returns false.
        assertFalse(MainActivity.saveMedia("video", "http://localhost/v"));
    }

    @Test
    public void deviceIds() {
        started();
        assertEquals("fcm://" + FirebaseInstanceId.getInstance().getToken(), MainActivity.getDeviceToken());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // A regular ANDROID_ID comes back unchanged as the advertising id.
        assertEquals("a1b2c3d4e5f60718", MainActivity.getAdvertisingId());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // With ANDROID_ID set to 9774d56d682e549c, getDeviceUUID returns Build.SERIAL instead.
        assertEquals(Build.SERIAL, MainActivity.getDeviceUUID());
    }

    @Test
    public void textHelpers() {
        started();
        // getPhones keeps the digits of each comma-separated part and drops any part that has
        // none, so "x" vanishes; null gives an empty string.
        assertEquals("15550100;5550101;", MainActivity.getPhones("+1 555-0100, x, 555 0101"));
        assertEquals("", MainActivity.getPhones(null));
        // Q quotes a value for SQL by doubling single quotes, and turns an empty string into the
        // bare word NULL.
        assertEquals("'O''Neil'", MainActivity.Q("O'Neil"));
        assertEquals("NULL", MainActivity.Q(""));
        // The tab and the accented letter each become a space, and the trailing space is kept.
        assertEquals("a b  ", MainActivity.stripControls("a\tb\u00e9 "));
        // Looks up string resources by name; an unknown name gives null.
        assertEquals("Cal", MainActivity.getStringResourceByName("app_name"));
        assertNull(MainActivity.getStringResourceByName("no_such_string"));
        assertEquals("1", MainActivity.getBuild());
    }

    @Test
    public void rotationAndSleep() {
        started();
        // setRotatable(true) lifts the orientation lock, and setRotatable(false) pins the activity
        // to portrait.
        MainActivity.setRotatable(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
        // Turned to landscape, the Qt activity stays: no stop, no restart
        Configuration portrait = a.getResources().getConfiguration(), land = new Configuration(portrait);
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The landscape configuration swaps the width and height in dp along with the orientation.
        land.screenWidthDp = portrait.screenHeightDp;
        land.screenHeightDp = portrait.screenWidthDp;
        controller.configurationChange(land);
        // The same activity instance survives, and no stop or destroy state (2 or 3) reached the
        // Qt side.
        assertSame(a, controller.get());
        assertFalse(got("setAppState[2]") || got("setAppState[3]"));
        MainActivity.setRotatable(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        // setSleepable(false) keeps the screen on through the window's FLAG_KEEP_SCREEN_ON.
        MainActivity.setSleepable(false);
        assertFalse(MainActivity.isSleepable());
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        MainActivity.setSleepable(true);
        assertTrue(MainActivity.isSleepable());
    }

    @Test
    public void contactsAreReadWithPhonesEmailsAndAccount() {
        started(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(TestProvider.class, "com.android.contacts");
        // The fake contacts provider answers by path: the contact itself, its phones, its emails
        // and its raw contact's account type.
        TestProvider.rows.put("/contacts", new Object[][] {{"_id", "display_name", "has_phone_number", "photo_thumb_uri"},
                {"1", "Ann", 1, "content://com.android.contacts/contacts/1/photo"}});
        // The empty phone row is left out of the joined list.
        TestProvider.rows.put("/data/phones", new Object[][] {{"data1"}, {"555-1234"}, {""}, {"555-5678"}});
        TestProvider.rows.put("/data/emails", new Object[][] {{"data1"}, {"ann@x.org"}});
        TestProvider.rows.put("/raw_contacts", new Object[][] {{"account_type"}, {"com.google"}});

        MainActivity.getContacts();
        idle();
        assertEquals("[addContact[1, Ann, image://content/content://com.android.contacts/contacts/1/photo, com.google, "
                + "555-1234,555-5678, ann@x.org], finalizeContacts[], contactsProgress[100]]", QtHost.calls.toString());
        // After loading, getContact("1") returns an array with the name at index 1.
        assertEquals("Ann", MainActivity.getContact("1")[1]);
        assertTrue(MainActivity.isContacts());
    }

    @Test
    public void imageData() throws Exception {
        started();
        File file = new File(app.getCacheDir(), "a.png");
        Files.write(file.toPath(), PNG);
        String url = Uri.fromFile(file).toString();
        assertArrayEquals(PNG, MainActivity.getImageData(url));
        // getImageBase64 encodes with no line breaks and no padding.
        assertEquals(Base64.encodeToString(PNG, Base64.NO_WRAP | Base64.NO_PADDING), MainActivity.getImageBase64(url));
        File copy = new File(app.getCacheDir(), "sub/b.png");
        // copyFile succeeds even though the target's sub folder does not exist yet.
        assertTrue(MainActivity.copyFile(file, copy));
        assertArrayEquals(PNG, Files.readAllBytes(copy.toPath()));
        Robolectric.setupContentProvider(TestProvider.class, "media");
        TestProvider.file = file;
        File copy2 = new File(app.getCacheDir(), "c.png");
        // copyContent and getImageData read content URIs through the resolver, with
        // TestProvider.file supplying the bytes.
        assertTrue(MainActivity.copyContent(Uri.parse("content://media/3"), copy2));
        assertArrayEquals(PNG, Files.readAllBytes(copy2.toPath()));
        assertArrayEquals(PNG, MainActivity.getImageData("content://media/3"));
        HttpServer server = serve(PNG);
        try {
            assertArrayEquals(PNG, MainActivity.getImageUrl("http://localhost:" + server.getAddress().getPort() + "/a.png"));
        } finally {
            server.stop(0);
        }
        // A null URL gives null rather than throwing.
        assertNull(MainActivity.getImageData(null));
        // The one-pixel image still decodes when scaled to 1 by 1.
        assertNotNull(MainActivity.getImageDataScaled(url, 1, 1));
    }

    @Test
    public void notificationRelaunchesWithItsExtras() {
        Bundle bundle = new Bundle();
        bundle.putString("msg", "Hi");
        bundle.putString("id", "9");
        bundle.putString("type", "chat");
        bundle.putString("url", "/x");
        bundle.putString("sound", "1");
        // showNotification works from a Context and a Bundle alone, with no launched activity.
        MainActivity.showNotification(app, bundle);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TEXT));
        // A sound value of "1" turns on the default sound.
        assertEquals(Notification.DEFAULT_SOUND, n.defaults);
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("9", intent.getStringExtra("id"));
        assertEquals("chat", intent.getStringExtra("type"));
        // The bundle's url value comes back as the launch:url extra, the key that the new-intent
        // handling in incomingIntentsReachTheQtSide reads.
        assertEquals("/x", intent.getStringExtra("launch:url"));
        assertEquals("Hi", intent.getStringExtra("msg"));
    }

    @Test
    public void badgeCounterAndInstalledApps() throws Exception {
        started();
        IntentFilter home = filter(Intent.ACTION_MAIN, null, null);
        home.addCategory(Intent.CATEGORY_HOME);
        // A home app is installed before setBadgeCounter; the broadcast carries the count, this
        // package and MainActivity's class name.
        handles("com.example.home/.Main", home);
        MainActivity.setBadgeCounter(5);
        Intent badge = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(5, badge.getIntExtra("badge_count", 0));
        assertEquals("com.selvezo.cal", badge.getStringExtra("badge_count_package_name"));
        assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
        // isAppInstalled returns 1 for an installed package and 0 otherwise; the first argument is
        // empty here.
        assertEquals(1, MainActivity.isAppInstalled("", "com.selvezo.cal"));
        assertEquals(0, MainActivity.isAppInstalled("", "com.example.none"));
    }

    @Test
    public void eventIsCreatedInTheOwnersCalendarWithAReminder() {
        started(Manifest.permission.WRITE_CALENDAR);
        Robolectric.setupContentProvider(TestProvider.class, "com.android.calendar");
        // Both calendars are visible and share an account name, but only id 3's ownerAccount
        // equals that name, and the event goes there.
        TestProvider.rows.put("/calendars", new Object[][] {{"_id", "calendar_displayName", "account_name", "ownerAccount", "visible"},
                {2, "Shared", "me@x.org", "team@x.org", 1}, {3, "Mine", "me@x.org", "me@x.org", 1}});
        long start = System.currentTimeMillis() + 2 * AlarmManager.INTERVAL_DAY;
        // An end before the start lasts one hour
        MainActivity.createEvent("Show", "Doors at 7", "Hall", start, start - 1);
        assertTrue(got("eventCreated[1]"));
        // The first insert is the event, placed in calendar 3.
        assertEquals(3L, TestProvider.inserted.get(0).getAsLong("calendar_id").longValue());
        assertEquals("Show", TestProvider.inserted.get(0).getAsString("title"));
        assertEquals(start + 3600000, TestProvider.inserted.get(0).getAsLong("dtend").longValue());
        // The second insert is the reminder, tied to event_id 1, the id reported in
        // eventCreated[1], and set 1440 minutes (one day) before the start.
        assertEquals("1", TestProvider.inserted.get(1).getAsString("event_id"));
        assertEquals(1440, TestProvider.inserted.get(1).getAsInteger("minutes").intValue());

        // With TestProvider set to refuse, the Qt side gets errorReceived[error-no-event].
        TestProvider.refuse = true;
        MainActivity.createEvent("Show", "", "", start, start + 1);
        assertTrue(got("errorReceived[error-no-event]"));
    }

    @Test
    public void locationUpdatesReachTheQtSide() {
        started(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        MainActivity.startLocationManager();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(4.25);
        fix.setTime(System.currentTimeMillis());
        // The simulated GPS fix reaches the registered listener, and the idle lets main-looper
        // work report it to QtHost.
        shadowOf(lm).simulateLocation(fix);
        idle();
        assertTrue(QtHost.calls.toString(), got("locationChanged[52.5, 4.25]"));
        // Pausing and stopping both remove the listener, and resuming registers it again.
        MainActivity.pauseLocationManager();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        MainActivity.resumeLocationManager();
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        MainActivity.stopLocationManager();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void betterLocationRules() {
        // The best fix is at 1,000,000 ms with accuracy 50, and each case below moves the other
        // fix's time or accuracy.
        Location best = new Location("gps");
        best.setTime(1000000);
        best.setAccuracy(50);
        Location fix = new Location("network");
        fix.setTime(1000000 - 1000);
        fix.setAccuracy(10);
        QtHost.logLevel = 3;
        // A fix 1 s older but more accurate (10 against 50) wins.
        assertTrue(MainActivity.isBetterLocation(fix, best));
        fix.setTime(1000000 - 3 * 60 * 1000);
        // Three minutes older loses, even with accuracy 10.
        assertFalse(MainActivity.isBetterLocation(fix, best));
        fix.setTime(1000000 + 3 * 60 * 1000);
        fix.setAccuracy(5000);
        // Three minutes newer wins, even at accuracy 5000.
        assertTrue(MainActivity.isBetterLocation(fix, best));
        fix.setTime(1000000 + 1000);
        // One second newer at accuracy 5000 loses.
        assertFalse(MainActivity.isBetterLocation(fix, best));
        // A fix beats a null best, and a null fix does not beat a best.
        assertTrue(MainActivity.isBetterLocation(fix, null));
        assertFalse(MainActivity.isBetterLocation(null, best));
    }

    @Test
    public void trackingOnlyDispatches() {
        started();
        MainActivity.trackEvent("search", "", "", 0);
        MainActivity.trackEvent("points", "level", "", 0);
        MainActivity.trackEvent("share", null, null, 1);
        // None of these trackEvent calls makes a Qt call.
        assertTrue(QtHost.calls.isEmpty());
    }

    @Test
    public void qlightsControllerOpensTheLightShowMenu() {
        started();
        // An unknown controller name starts nothing, while "qlights" opens JJRMenuActivity.
        MainActivity.showController("other");
        assertNull(next());
        MainActivity.showController("qlights");
        assertEquals(JJRMenuActivity.class.getName(), next().getComponent().getClassName());
    }
}
