/*
 * Connects a Qt app to Android services. It hosts the Qt activity and forwards lifecycle changes
 * and activity results to native callbacks. It also exposes static methods that native code calls
 * for image picking, sharing, SMS and email, contacts, location, calendar events, notifications
 * and badges. Most entry points store their arguments in static fields (mParams, mOptions, mPath),
 * then switch to the UI thread, where checkPermission either lets them proceed or requests a
 * permission. onRequestPermissionsResult later reruns the stored action, chosen by request code.
 * Intents from shares, links and notifications are parsed into mMsg, which checkMessages passes to
 * native code only after initMain has set mInit.
 */
package com.selvezo.cal;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.fensazo.crossandlight.JJRMenuActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.qtproject.qt5.android.bindings.QtActivity;

public class MainActivity extends QtActivity {
    /**
     * Used as the log tag for most messages in this class.
     */
    public static final String mName = "com.ucampaignapp";
    /**
     * Becomes true only in initMain. Until then the lifecycle handlers skip their native calls,
     * and checkMessages keeps any pending mMsg.
     */
    public static boolean mInit = false;
    /**
     * Shared reference to the running activity, set at the start of onCreate. The static entry
     * points use it for context, UI-thread posting and permission checks.
     */
    public static MainActivity mActivity = null;
    public static String deviceId = null;
    // Request Constants
    private static final int FROM_CAMERA = 123123;
    private static final int FROM_PHOTOS = 124127;
    /**
     * FROM_FILE and FROM_CAMERA tag the picker launches, and onImagePickerActivityResult matches
     * on them.
     */
    private static final int FROM_FILE = 124124;
    private static final int FROM_EMAIL = 124126;
    private static final int FROM_SMS = 123125;
    /**
     * Permission request codes. Each is passed to checkPermission, and in
     * onRequestPermissionsResult it selects which stored action resumes after a grant.
     */
    private static final int ACCESS_FINE_LOCATION = 123001;
    private static final int READ_CONTACTS = 123002;
    private static final int SHOW_CAMERA = 123004;
    private static final int SHOW_PHOTOS = 123005;
    private static final int SHOW_SHARE = 123006;
    private static final int SHOW_SMS = 123007;
    private static final int SHOW_EMAIL = 123008;
    private static final int WRITE_CALENDAR = 123009;
    private static final int SAVE_IMAGE = 123010;

    // Contacts
    private static AsyncTask mContactsTask = null;
    /**
     * Set true once the contacts cursor is open and reset only in onPostExecute, which AsyncTask
     * skips for a cancelled task. onResume restarts the import when this is still true and no task
     * object exists.
     */
    private static boolean mContactsRunning = false;
    // Location service
    private static LocationManager mLocationManager = null;
    /**
     * Created together with mLocationManager in startLocationManager. The same instance is
     * registered with both providers and removed by stopLocationManager and pauseLocationManager.
     */
    private static LocationListener mLocationListener = null;
    /**
     * Best fix accepted so far by isBetterLocation. Each accepted fix replaces it.
     */
    private static Location mLastLocation = null;
    // Tracking
    private static Object mTracking = null;
    // Bundle params for screens
    private static Bundle mParams = null;
    /**
     * mParams holds the arguments of the last share, SMS, email or event request so the permission
     * callback can rerun it. mMsg holds pending launch data from parseIntent until checkMessages
     * consumes it.
     */
    private static Bundle mMsg = null;
    /**
     * Options of the last picker call, kept so a permission grant can reopen the picker with the
     * same options.
     */
    private static String mOptions = null;
    /**
     * Image path that saveMedia wants added to the gallery, kept for the SAVE_IMAGE permission
     * callback.
     */
    private static String mPath = null;
    // Notifications
    private static final AtomicInteger nID = new AtomicInteger(0);
    /**
     * Mirrors whether FLAG_KEEP_SCREEN_ON is clear on the window. onResume and setSleepable
     * refresh it.
     */
    private static boolean mSleepable = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so static helpers reached during the base class setup
        // already find the activity.
        mActivity = this;
        super.onCreate(savedInstanceState);
        // Facebook SDK
        Facebook.onCreate(this, savedInstanceState);
        // Intents from shares, app links and notifications
        parseIntent(getIntent(), false);
        // Tracking
        trackerCmd("init", null, null, null, 0);
    }
    @Override
    public void onNewIntent(Intent intent) {
        Log.i(mName, "onNewIntent: " + mInit);
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent. Passing running=true makes a
        // notification tap reach native code through notificationReceived rather than as app
        // properties.
        setIntent(intent);
        parseIntent(intent, true);
    }

    @Override
    protected void onResume() {
        Log.i(mName, "onResume: " + mInit);
        // Native state codes used by the lifecycle handlers: 0 resumed, 1 paused, 2 stopped, 3
        // destroyed. The contacts loop keeps working only while the state reads 0.
        if (mInit) setAppState(0);
        super.onResume();
        // Reads the window flag directly, so the cached value matches the window after every
        // resume.
        mSleepable = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0;
        Facebook.onResume();

        trackerCmd("resume", null, null, null, 0);

        if (mInit) {
            // Restarts a contacts import whose running flag is still set but whose task object is
            // gone, for example after onStop cancelled it.
            if (mContactsRunning && mContactsTask == null) {
                getContacts();
            }
        }
        // Refreshes deviceId and delivers any message that parseIntent queued before
        // initialization.
        getFcmToken();
        checkMessages();
    }
    @Override
    protected void onPause() {
        Log.i(mName, "onPause: " + mInit);
        if (mInit) setAppState(1);
        Facebook.onPause();
        super.onPause();

        trackerCmd("pause", null, null, null, 0);
    }
    @Override
    protected void onStop() {
        Log.i(mName, "onStop: " + mInit);
        if (mInit) setAppState(2);
        // Cancelling makes the background loop stop at its next isCancelled check. Dropping the
        // reference lets getContacts start a fresh task later.
        if (mContactsTask != null) {
            mContactsTask.cancel(true);
            mContactsTask = null;
        }
        super.onStop();
    }
    @Override
    public void onDestroy() {
        Log.i(mName, "onDestroy: " + mInit);
        if (mInit) setAppState(3);
        Facebook.onDestroy();
        super.onDestroy();
    }
    @Override
    public void onBackPressed() {
        Log.i(mName, "onBackPressed: " + mInit);
        // The back key is forwarded to native code only after initialization. super is never
        // called, so the default finish-on-back does not happen here.
        if (mInit) backPressed();
    }
    @Override
    protected void onActivityResult(int request, int result, Intent intent) {
        Log.i("onResult", "result=" + result + ", request=" + request + ", intent=" + (intent != null ? intent.toString() : ""));
        super.onActivityResult(request, result, intent);
        Facebook.onActivityResult(request, result, intent);
        // Acts only on RESULT_OK with FROM_FILE or FROM_CAMERA; other codes pass through without
        // effect in that handler.
        onImagePickerActivityResult(request, result, intent);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty result array, which the platform delivers when a request is cancelled, is
        // ignored. Only the first result is read because each request here asks for a single
        // permission.
        if (grantResults.length == 0) return;
        boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // Each case reruns the action whose arguments were stored before the request. It then
        // reports the outcome to native code under a short name such as "gps" or "camera".
        switch (requestCode) {
        case ACCESS_FINE_LOCATION:
            if (granted) startLocationManager();
            if (mInit) permissionChanged("gps", granted ? 1 : 0);
            break;
        case READ_CONTACTS:
            // A denial is reported as a finished import with the error-no-permission status.
            if (granted) getContacts();
            else contactsFinished("", "error-no-permission");
            if (mInit) permissionChanged("contacts", granted ? 1 : 0);
            break;
        // The camera needs two permissions. showCameraPicker checks them one at a time, so a grant
        // of the first reenters it and leads straight to the request for the second under the same
        // code.
        case SHOW_CAMERA:
            if (granted) showCameraPicker(mOptions);
            if (mInit) permissionChanged("camera", granted ? 1 : 0);
            break;
        case SHOW_PHOTOS:
            if (granted) showImagePicker(mOptions);
            if (mInit) permissionChanged("photos", granted ? 1 : 0);
            break;
        case SHOW_SHARE:
            if (granted) showShare();
            if (mInit) permissionChanged("share", granted ? 1 : 0);
            break;
        case SHOW_SMS:
            if (granted) _showSMS();
            if (mInit) permissionChanged("sms", granted ? 1 : 0);
            break;
        case SHOW_EMAIL:
            if (granted) _showEmail();
            if (mInit) permissionChanged("email", granted ? 1 : 0);
            break;
        case WRITE_CALENDAR:
            if (granted) _createEvent();
            if (mInit) permissionChanged("calendar", granted ? 1 : 0);
            break;
        case SAVE_IMAGE:
            if (granted) {
                try {
                    // mPath was stored by saveMedia before it asked for this permission.
                    MediaStore.Images.Media.insertImage(getContentResolver(), mPath, null, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    errorReceived("error-no-image");
                }
            }
            if (mInit) permissionChanged("save", granted ? 1 : 0);
            break;
        }
    }

    /**
     * Marks the native side as ready and flushes any launch message queued before that.
     */
    public static void initMain() {
        mInit = true;
        Log.i(mName, "initMain");
        checkMessages();
    }
    public static void showMain() {
        Log.i(mName, "showMain");
        getFcmToken();
        checkMessages();
    }
    /**
     * Delivers the queued launch message once, and only after init. A message flagged msg:running
     * (from onNewIntent) goes to notificationReceived. A cold-start message is exposed key by key,
     * so launch:url becomes an app property of the same name. Before init, or with nothing queued,
     * the message stays for a later call from onResume, showMain or initMain.
     */
    public static void checkMessages() {
        Log.i(mName, "checkMessages: " + mInit + ", " + (mMsg == null ? "null " : mMsg.toString()));
        if (!mInit || mMsg == null) return;
        if (mMsg.getBoolean("msg:running")) {
            notificationReceived(mMsg.getString("msg:id"), mMsg.getString("msg:type"), mMsg.getString("launch:url"), mMsg.getString("msg:body"));
        } else {
            for (String key : mMsg.keySet()) {
                setAppProperty(key, mMsg.getString(key));
            }
        }
        // Cleared so the same message is never delivered twice.
        mMsg = null;
    }

    public static void showImagePicker(String options) {
        mOptions = options;
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // When the permission is missing, this only requests it.
                // onRequestPermissionsResult calls showImagePicker again with mOptions after a
                // grant.
                if (!mActivity.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, SHOW_PHOTOS)) return;
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                    // The chooser's result comes back tagged FROM_FILE and is handled in
                    // onImagePickerActivityResult.
                    mActivity.startActivityForResult(Intent.createChooser(intent, "Complete action using"), FROM_FILE);
                } else {
                    Log.e("showImagePicker", "cannot resolve activity");
                }
            }
        });
    }
    public static void showCameraPicker(String options) {
        mOptions = options;
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Each check returns early after requesting. The grant callback reenters this
                // method, which then moves on to the next check.
                if (!mActivity.checkPermission(Manifest.permission.CAMERA, SHOW_CAMERA)) return;
                if (!mActivity.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, SHOW_CAMERA)) return;
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                try {
                    // The capture target is the fixed app file from getImageUri with default name
                    // and .jpg extension. The FROM_CAMERA handler rebuilds the same path. The old
                    // file is deleted first, so only a new capture can be found there.
                    Uri uri = mActivity.getImageUri(null, null, null);
                    File file = new File(uri.getPath());
                    file.delete();
                    // Newer systems need a content uri from the file provider
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Before N the plain file uri is passed. From N on, the FileProvider
                        // authority is the package name plus ".fileprovider", which must match the
                        // provider declared for the app.
                        uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", file);
                    }
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    intent.putExtra("return-data", true);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    mActivity.grantUriPermission("com.google.android.GoogleCamera", uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Log.i(mName, "showCamera: " + uri.toString());
                    if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                        mActivity.startActivityForResult(intent, FROM_CAMERA);
                        Log.i("showCameraPicker:", uri.toString());
                    } else {
                        Log.e("showCameraPicker", "cannot resolve activity");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
    protected void onImagePickerActivityResult(int request, int result, Intent intent) {
        // Cancelled or failed results do nothing, and no callback reaches native code.
        if (result != RESULT_OK) {
        } else if (request == FROM_FILE) {
            Uri uri = null;
            if (intent != null) {
                // The first clip item wins when the picker returns a clip; getData is the
                // fallback.
                ClipData clip = intent.getClipData();
                if (clip != null && clip.getItemCount() > 0) {
                    uri = clip.getItemAt(0).getUri();
                }
                if (uri == null) {
                    uri = intent.getData();
                }
            }
            if (uri == null) {
                errorReceived("error");
            } else {
                int rotate = 0;
                // The default url points at the content uri itself. The millisecond suffix makes
                // each pick a distinct string even when the path repeats.
                String url = "image://content/" + uri.toString() + "?" + System.currentTimeMillis();
                // resolveUri returns {file path or null, stored orientation}. When a local file
                // exists, a zero orientation is rechecked from its EXIF data.
                String[] info = resolveUri(uri);
                rotate = Integer.parseInt(info[1]);
                if (info[0] != null) { // can find local file
                    if (rotate == 0) rotate = getImageOrientation(info[0]);
                    String ext = null;
                    // The extension is the text after the last dot. No dot, or a dot only at index
                    // 0, leaves ext null, which getImageUri turns into jpg.
                    int i = info[0].lastIndexOf(".");
                    if (i > 0) ext = info[0].substring(i + 1);

                    try {
                        // The picked file is copied into the app's own image file with the same
                        // extension. If copying fails, the content url set above stays in use.
                        Uri duri = mActivity.getImageUri(ext, null, null);
                        String file = duri.getPath();
                        new File(file).delete();
                        // copy source file
                        if (copyFile(new File(info[0]), new File(file))) {
                            url = "file://" + file + "?" + System.currentTimeMillis();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else { // cannot find local file
                    try {
                        // Without a file path, the bytes are streamed from the content uri into
                        // the default .jpg file. The real type is then sniffed from the header.
                        Uri duri = mActivity.getImageUri(null, null, null);
                        String file = duri.getPath();
                        new File(file).delete();

                        // copy source file from content
                        if (copyContent(uri, new File(file))) {
                            String ext = mActivity.getImageExt(file);
                            rotate = mActivity.getImageOrientation(file);
                            // An unrecognised (null) or jpg type keeps the .jpg name.
                            if (ext == null || ext.equals("jpg")) {
                                url = "file://" + file + "?" + System.currentTimeMillis();
                            } else { // rename if needed
                                // For a sniffed png, ".../x.jpg" is renamed to ".../x.png" and the
                                // url uses the new name.
                                int i = file.lastIndexOf(".");
                                String f2 = (i > 0 ? file.substring(0, i) : file) + "." + ext;
                                new File(file).renameTo(new File(f2));
                                url = "file://" + f2 + "?" + System.currentTimeMillis();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                Log.i("onImageResult", url + ", rotate=" + rotate);
                // Both properties are set before the callback, so native code can already read
                // them inside imagePickerChanged.
                setAppProperty("image:picker:url", url);
                setAppProperty("image:picker:rotate", Integer.toString(rotate));
                imagePickerChanged(url, rotate);
            }
        } else if (request == FROM_CAMERA) {
            // The camera wrote to the same fixed file that showCameraPicker chose, so the path is
            // rebuilt here instead of read from the result intent.
            Uri uri = mActivity.getImageUri(null, null, null);
            if (uri == null) {
                errorReceived("error");
            } else {
                String src = uri.toString();
                int rotate = getImageOrientation(src);
                String url = src + "?" + System.currentTimeMillis();
                Log.i("onImageResult", src + ", rotate=" + rotate);
                setAppProperty("image:picker:url", url);
                setAppProperty("image:picker:rotate", Integer.toString(rotate));
                imagePickerChanged(url, rotate);

                // update pics
                Intent msIntent = new Intent( "android.intent.action.MEDIA_SCANNER_SCAN_FILE" );
                // The scan broadcast asks the media scanner to index the new photo file.
                msIntent.setData(Uri.fromFile(new File(uri.getPath())));
                sendBroadcast(msIntent);
            }
        }
    }
    /**
     * Turns a launching intent into mMsg. A share with text or a stream becomes a /share route and
     * returns early. Otherwise a data uri becomes launch:url, app-link data is appended to it as
     * JSON, and notification extras are copied under msg:* keys. The result is passed to
     * checkMessages.
     */
    protected void parseIntent(Intent intent, boolean running) {
        // Content Share
        String action = intent.getAction();
        // For example, a share carrying only the text "hi there" yields "/share?&text=hi+there".
        // The link comes from the originating-uri extra.
        if (action != null && action.equals(Intent.ACTION_SEND)) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            Uri icon = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            String link = intent.getStringExtra("android.intent.extra.ORIGINATING_URI");
            if (text != null || icon != null) {
                try {
                    StringBuilder builder = new StringBuilder("/share?");
                    if (text != null) {
                        builder.append("&text=" + URLEncoder.encode(text, "UTF-8"));
                    }
                    if (icon != null) {
                        builder.append("&icon=" + URLEncoder.encode(icon.toString(), "UTF-8"));
                    }
                    if (link != null) {
                        builder.append("&link=" + URLEncoder.encode(link, "UTF-8"));
                    }
                    mMsg = new Bundle();
                    mMsg.putString("launch:url", builder.toString());
                    // Returning here means a share never looks at app-link data or notification
                    // extras.
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            }
        }
        // URL
        Uri url = intent.getData();
        // Any data uri, such as an app link, becomes the launch url.
        if (url != null) {
            mMsg = new Bundle();
            mMsg.putString("launch:url", url.toString());
        }
        // Facebook
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // A "?" is added only if the url has none, so the appended parameter always follows a
            // query marker.
            Bundle fb = extras.getBundle("al_applink_data");
            if (fb != null) {
                try {
                    JSONObject json = getJSONForBundle(fb);
                    StringBuilder sb = new StringBuilder();
                    sb.append(url.toString());
                    if (sb.indexOf("?") == -1) sb.append("?");
                    sb.append("&al_applink_data=" + URLEncoder.encode(json.toString(), "UTF-8"));
                    if (mMsg == null) mMsg = new Bundle();
                    mMsg.putString("launch:url", sb.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Notifications
            if (mMsg == null) mMsg = new Bundle();
            // Any extras bundle yields a message, even one with no notification keys. The
            // launch:url extra written by showNotification overrides the data uri. The running
            // flag routes the message to notificationReceived in checkMessages.
            if (running) mMsg.putBoolean("msg:running", true);
            String id = extras.getString("id");
            if (id != null) mMsg.putString("msg:id", id);
            String type = extras.getString("type");
            if (type != null) mMsg.putString("msg:type", type);
            String body = extras.getString("msg");
            if (body != null) mMsg.putString("msg:body", body);
            String launch = extras.getString("launch:url");
            if (launch != null) mMsg.putString("launch:url", launch);
            // Delivered at once if initialized; otherwise kept for initMain, showMain or onResume.
            checkMessages();
        }
    }
    //---- ImagePicker helpers
    protected String[] resolveUri(Uri uri) {
        // Returns null only for a null uri; otherwise it returns {path or null, orientation as
        // text}. An empty cursor or a failing query makes the reads throw, and the catch leaves
        // the defaults null and 0.
        String[] rc = null;
        if (uri != null) {
            String path = null;
            int orientation = 0;
            String[] info = new String[] {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.ORIENTATION
            };
            // try-with-resources closes the cursor even when a read throws.
            try (Cursor cursor = mActivity.getContentResolver().query(uri, info, null, null, null)) {
                if (cursor != null) {
                    cursor.moveToFirst();
                    path = cursor.getString(cursor.getColumnIndex(info[0]));
                    orientation = cursor.getInt(cursor.getColumnIndex(info[1]));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Log.i("resolveUri", uri.toString() + ", file=" + path + ", rotate=" + orientation);
            rc = new String[] {
                path, Integer.toString(orientation)
            };
        }
        return rc;
    }
    /**
     * Builds a file name from the optional prefix, the last segment of the package name, and an
     * extension defaulting to jpg. For package a.b.cal with prefix "001" and no ext, the name is
     * "001cal.jpg" inside getExternalFilesDir(type). Equal arguments always give the same file,
     * which is how the capture and result handlers find each other's data.
     */
    protected Uri getImageUri(String ext, String prefix, String type) {
        String name = (prefix == null ? "" : prefix);
        String[] parts = getPackageName().split("\\.");
        name += (parts.length > 0 ? parts[parts.length - 1] : "image");
        name += "." + (ext == null || "".equals(ext) ? "jpg" : ext);
        return Uri.fromFile(new File(getExternalFilesDir(type), name));
    }
    /**
     * Accepts a plain absolute path (starting with "/") or any uri string. It maps the EXIF
     * orientation tag to 90, 180 or 270 degrees, and returns 0 for any other tag value, a missing
     * tag, a null argument or a read error.
     */
    protected int getImageOrientation(String uri) {
        int rotate = 0;
        if (uri != null) {
            InputStream in = null;
            try {
                in = getContentResolver().openInputStream(uri.startsWith("/") ? Uri.fromFile(new File(uri)) : Uri.parse(uri));
                ExifInterface exif = new ExifInterface(in);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270; break;
                default:
                    rotate = 0; break; // no rotation
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (in != null) try { in.close(); } catch (Exception ignore) {}
            }
        }
        return rotate;
    }
    /**
     * Reads the first four bytes as a big-endian int and maps known signatures to jpg, png, bmp or
     * gif; bmp matches on the top two bytes only. Unknown headers, files shorter than four bytes
     * and unreadable files return null.
     */
    public static String getImageExt(String file) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(file))));
            int i = in.readInt();
            if (i == 0xffd8ffe0) return "jpg";
            if (i == 0x89504e47) return "png";
            if ((i >>> 16) == 0x424d) return "bmp";
            if (i == 0x47494638) return "gif";
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignore) {}
        }
        return null;
    }
    //----
    public static void showSettings(String action) {
        // "settings-app" opens this app's details page; any other value opens the general settings
        // screen. ParamsRunnable carries the bundle into the UI-thread task.
        Bundle params = new Bundle();
        params.putString("type", action);
        mActivity.runOnUiThread(new ParamsRunnable(params) {
            public void run() {
                Intent intent = null;
                if (params.getString("type", "").equals("settings-app")) {
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                } else {
                    intent = new Intent(Settings.ACTION_SETTINGS);
                }
                Log.i("showSettings:", params.toString() + ", " + intent.toString());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActivity.startActivity(intent);
            }
        });
    }
    /**
     * Stores the arguments in mParams, then needs the storage write permission before _showSMS
     * runs on the UI thread. After a permission prompt, the SHOW_SMS callback calls _showSMS with
     * the same mParams.
     */
    public static void showSMS(String action, String phone, String text, String data, String ext, String sid) {
        mParams = new Bundle();
        mParams.putString("action", action);
        mParams.putString("phone", phone);
        mParams.putString("text", text);
        mParams.putString("icon_data", data);
        mParams.putString("icon_ext", ext);
        mParams.putString("sid", sid);
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (!mActivity.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, SHOW_SMS)) return;
                _showSMS();
            }
        });
    }
    public static void _showSMS() {
        if (mParams == null) return;
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // getPhones turns "12-34, 56" into "1234;56;" for the smsto uri.
        intent.setData(Uri.parse("smsto:" + getPhones(mParams.getString("phone", ""))));
        intent.putExtra("sms_body", mParams.getString("text", ""));
        // Prefix 001 gives the SMS attachment its own file, separate from the email (002) and
        // share (003) files.
        Uri icon = saveIconData(mParams.getString("icon_data"), mActivity.getImageUri(mParams.getString("icon_ext"), "001", null));
        if (icon != null) {
            intent.putExtra(Intent.EXTRA_STREAM, icon);
            intent.setDataAndType(intent.getData(), "image/*");
        }
        if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
            try {
                mActivity.startActivity(intent);
                // invitesSent is reported as soon as the composer starts, using the raw phone
                // string, not the cleaned list.
                invitesSent(mParams.getString("action", ""), mParams.getString("phone", ""), mParams.getString("sid", ""));
            } catch (Exception ex) {
                ex.printStackTrace();
                errorReceived("Unable to send SMS");
            }
        } else if (icon != null) { // retry w/o image
            // If no app accepts the form with an image, the request repeats without it. The second
            // pass has no icon, so it ends either in a launch or in the error branch.
            mActivity.showSMS(mParams.getString("action"),
                              mParams.getString("phone"),
                              mParams.getString("text"),
                              null, null,
                              mParams.getString("sid"));
        } else {
            errorReceived("Unable to send " + (icon != null ? "MMS" : "SMS"));
        }
    }
    public static void showEmail(String action, String email, String subject, String text, String cc, String data, String ext, String sid) {
        mParams = new Bundle();
        mParams.putString("action", action);
        mParams.putString("email", email);
        mParams.putString("subject", subject);
        mParams.putString("text", text);
        mParams.putString("bcc", cc);
        mParams.putString("icon_data", data);
        mParams.putString("icon_ext", ext);
        mParams.putString("sid", sid);
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (!mActivity.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, SHOW_EMAIL)) return;
                _showEmail();
            }
        });
    }
    public static void _showEmail() {
        // mailto: limits the choice to email apps
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        // Addresses and bcc are split on commas; an empty string gives a one-element array holding
        // "".
        intent.putExtra(Intent.EXTRA_EMAIL, mParams.getString("email", "").split(","));
        intent.putExtra(Intent.EXTRA_SUBJECT, mParams.getString("subject", ""));
        intent.putExtra(Intent.EXTRA_TEXT, mParams.getString("text", ""));
        intent.putExtra(Intent.EXTRA_BCC, mParams.getString("bcc", "").split(","));
        Uri icon = saveIconData(mParams.getString("icon_data"), mActivity.getImageUri(mParams.getString("icon_ext"), "002", null));
        if (icon != null) {
            intent.putExtra(Intent.EXTRA_STREAM, icon);
        }
        if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
            try {
                mActivity.startActivity(intent);
                // The recipients reported are the email and bcc strings joined with a comma.
                invitesSent(mParams.getString("action", ""), mParams.getString("email", "") + "," + mParams.getString("bcc", ""), mParams.getString("sid", ""));
            } catch (Exception ex) {
                ex.printStackTrace();
                errorReceived("Unable to send email");
            }
        } else if (icon != null) { // retry w/o image
            // Same retry as for SMS: without an image, the next pass either launches or reports
            // the error.
            mActivity.showEmail(mParams.getString("action"),
                                mParams.getString("email"),
                                mParams.getString("subject"),
                                mParams.getString("text"),
                                mParams.getString("bcc"),
                                null, null,
                                mParams.getString("sid"));
        } else {
            errorReceived("Unable to send email");
        }
    }
    /**
     * The first coordinate pair is sent as the start address and the second as the destination. An
     * explicit maps activity is tried first. If launching it throws, a plain view intent lets any
     * handler open the url, and only a second failure is reported as an error.
     */
    public static void showMaps(String label, double dlatitude, double dlongitude, double slatitude, double slongitude, String link) {
        String url = "http://maps.google.com/maps?saddr=" + dlatitude + "," + dlongitude + "&daddr=" +  slatitude + "," + slongitude;
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        try {
            mActivity.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                intent = new Intent(Intent.ACTION_VIEW, uri);
                mActivity.startActivity(intent);
            } catch (Exception ex2) {
                ex2.printStackTrace();
                errorReceived("Unable to find maps application");
            }
        }
    }
    /**
     * Note the mapping: text is stored as "link" and sent as the originating uri, while msg
     * becomes the shared text.
     */
    public static void showShareApp(String action, String app, String msg, String text, String data, String ext, String sid) {
        Log.d(mName, "showShare: " + action + ":" + app + ":" + msg + ":" + text + ":" + (data != null ? data.length() : "") + ":" + ext);
        mParams = new Bundle();
        mParams.putString("action", action);
        mParams.putString("msg", msg);
        mParams.putString("link", text);
        mParams.putString("icon_data", data);
        mParams.putString("icon_ext", ext);
        mParams.putString("sid", sid);
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (!mActivity.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, SHOW_SHARE)) return;
                showShare();
            }
        });
        return;
    }
    public static void showShare() {
        if (mParams == null) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri icon = saveIconData(mParams.getString("icon_data"), mActivity.getImageUri(mParams.getString("icon_ext"), "003", null));
        if (icon != null) {
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, icon);
        } else {
            intent.setType("text/plain");
        }
        String sid = mParams.getString("sid");
        String action = mParams.getString("action");
        intent.putExtra(Intent.EXTRA_TEXT, mParams.getString("msg"));
        intent.putExtra("android.intent.extra.ORIGINATING_URI", mParams.getString("link"));
        // mParams is cleared before launching, so a later SHOW_SHARE grant without a new request
        // stops at the null check.
        mParams = null;
        Log.i(mName, "showShare: " + intent.toString());
        try {
            mActivity.startActivity(Intent.createChooser(intent, "Share to"));
            // messagePosted reports "otherapp" once the chooser has started, not when the target
            // app finishes.
            mActivity.messagePosted("otherapp", "", action, sid);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        mActivity.errorReceived("Unable to start other app");
    }
    public static boolean saveMedia(String type, String url) {
        boolean rc = false;
        // Only type "image" is handled; anything else returns false.
        if (type == null || !type.equals("image")) return rc;
        try {
            mPath = url;
            // Urls starting with "http" are downloaded; anything else is used directly as the
            // local path in mPath.
            boolean remote = url.startsWith("http");
            // download data
            if (remote) {
                byte[] data = mActivity.getImageUrl(url);
                // At least five bytes are required before the header is read.
                if (data == null || data.length < 5) return rc;
                // The first four bytes form a big-endian int, checked against the same signature
                // table as getImageExt. An unknown header keeps jpg.
                int i = (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | (data[3] & 0xff);
                String ext = "jpg";
                if (i == 0xffd8ffe0) ext = "jpg";
                if (i == 0x89504e47) ext = "png";
                if ((i >>> 16) == 0x424d) ext = "bmp";
                if (i == 0x47494638) ext = "gif";
                // The download is saved as "image-" plus the package tail and the extension,
                // replacing any previous one.
                Uri uri = mActivity.getImageUri(ext, "image-", null);
                mPath = uri.getPath();
                new File(mPath).delete();
                FileOutputStream out = new FileOutputStream(mPath);
                out.write(data);
                out.flush();
                out.close();
                Log.d(mName, "saveMedia: " + url + ", hdr=" + Integer.toHexString(i) + ", ext=" + ext + ", file=" + mPath);
            }
            // update pics, or later once the permission is granted
            if (mActivity.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, SAVE_IMAGE)) {
                MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), mPath, null, null);
            }
            // true means the file step succeeded; the gallery insert may still be waiting for the
            // permission.
            rc = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rc;
    }
    /**
     * Decodes base64 data into the file named by icon and returns a shareable uri: the
     * FileProvider content uri on N and later, the file uri before. Empty or null data gives null,
     * and so does a decode or write failure. A FileProvider failure leaves the file uri, since uri
     * is assigned before that call.
     */
    public static Uri saveIconData(String data, Uri icon) {
        Uri uri = null;
        if (data == null || data.length() == 0) return uri;
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            File file = new File(icon.getPath());
            file.delete();

            FileOutputStream out = new FileOutputStream(icon.getPath());
            out.write(bytes);
            out.flush();
            out.close();
            // get share uri
            uri = icon;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", file);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return uri;
    }
    /**
     * Reads the current token synchronously. A null or empty token leaves the previous deviceId
     * unchanged.
     */
    public static void getFcmToken() {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null && !"".equals(token)) {
            deviceId = "fcm://" + token;
        }
    }
    public static String getDeviceToken() {
        getFcmToken();
        return deviceId;
    }
    /**
     * Returns the same value as getDeviceUUID.
     */
    public static String getAdvertisingId() {
        return mActivity.getDeviceUUID();
    }
    /**
     * Uses ANDROID_ID, falling back to the build serial when the id is shorter than 15 characters
     * or equals the listed value. Returns null if the settings read throws.
     */
    public static String getDeviceUUID() {
        String uuid = null;
        try {
            uuid = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (uuid != null && (uuid.equals("9774d56d682e549c") || uuid.length() < 15)) { // known shared or too short id
                uuid = Build.SERIAL;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return uuid;
    }
    /**
     * Each comma-separated entry keeps only its digits and gets a trailing ";", and entries left
     * empty are dropped. "+1 (20) 30, x" becomes "12030;". Null or empty input gives "".
     */
    public static String getPhones(String text) {
        String rc = "";
        if (text == null || text.equals("")) return rc;
        StringBuilder result = new StringBuilder();
        String[] phones = text.split(",");
        for (String phone : phones) {
            phone = phone.replaceAll("[^0-9]+", "");
            if (phone.length() == 0) continue;
            result.append(phone).append(";");
        }
        return result.toString();
    }
    /**
     * Turning rotation on always clears the orientation lock. Turning it off locks to portrait,
     * unless the display's orientation value already equals Configuration.ORIENTATION_PORTRAIT, in
     * which case nothing changes.
     */
    public static void setRotatable(boolean on) {
        try {
            if (!on) {
                int orientation = ((WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
                if (orientation == Configuration.ORIENTATION_PORTRAIT) return;
            }
            mActivity.setRequestedOrientation(on ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //---- Contacts
    public static boolean isContacts() {
        // Checks the grant through the package manager without prompting, unlike checkPermission.
        return mActivity.getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, mActivity.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Allows only one import at a time: a live mContactsTask makes this a no-op. The task is
     * started on the UI thread, where AsyncTask.execute must be called.
     */
    public static void getContacts() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.i("getContacts", mContactsTask != null ? "running" : "idle");
                if (mContactsTask != null) return;
                if (!mActivity.checkPermission(Manifest.permission.READ_CONTACTS, READ_CONTACTS)) return;
                // Async task
                mContactsTask = new ContactsAsyncTask().execute();
            }
        });
    }
    /**
     * Streams every contact to addContact from a background thread and reports progress every ten
     * rows. It calls finalizeContacts only when the whole cursor was read without a pause or
     * cancellation.
     */
    private static class ContactsAsyncTask extends AsyncTask<Void, Integer, String> {
        @Override
        protected String doInBackground(Void... param) {
            try {
                ContentResolver resolver = mActivity.getContentResolver();
                String contactsSelectionArgs[] = null;
                String contactsSelection = null;

                String[] contactsProjection = new String[] {
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER,
                    ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
                };
                String contactsSort = "_id";
                // Sorted by _id, so rows arrive in a stable order.
                Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, contactsProjection, contactsSelection, contactsSelectionArgs, contactsSort);
                if (cursor != null) {
                    int done = 0;
                    int count = cursor.getCount();
                    Log.i("getContacts", count + " contacts");
                    mContactsRunning = true;
                    // The loop stops as soon as the native app state leaves 0 or the task is
                    // cancelled. Rows read before that have already been delivered.
                    while (getAppState() == 0 && !isCancelled() && cursor.moveToNext()) {
                        done++;
                        // Progress is the share of rows read. With 250 contacts, the 50th row
                        // reports 50/250*100 = 20. The float cast keeps the division from
                        // truncating to 0.
                        if ((done % 10) == 0) contactsProgress((int)(done / (float)count * 100.0f));
                        String[] row = getContactData(cursor);
                        // row holds id, name, icon url, account type, phones and emails, in that
                        // order.
                        addContact(row[0], row[1], row[2], row[3], row[4], row[5]);
                        // CPU breath
                        try { Thread.sleep(50, 0); } catch (Exception ignore) {}
                    }
                    cursor.close();
                    // A partial read skips finalizeContacts.
                    if (getAppState() == 0 && !isCancelled()) finalizeContacts();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after a normal finish. It clears the task and running flag
            // and, once initialized, reports 100 percent.
            mContactsTask = null;
            mContactsRunning = false;
            if (mInit) contactsProgress(100);
            Log.i("getContacts", "done");
        }
    }
    /**
     * Looks up one contact by id with all columns. An unknown id yields a one-element array
     * holding only the id, so callers cannot assume six entries.
     */
    public static String[] getContact(String id) {
        ContentResolver resolver = mActivity.getContentResolver();
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + "=?", new String[] { id }, null);
        String[] row = null;
        if (cursor != null && cursor.moveToNext()) {
            row = getContactData(cursor);
            cursor.close();
        } else {
            if (cursor != null) cursor.close();
            row = new String[] { id };
        }
        return row;
    }
    /**
     * Reads the current row of a contacts cursor, then runs up to three more queries for that id.
     * These fetch the phone numbers (only if the contact has any), the email addresses, and the
     * account type of the first raw contact. Multiple phones or emails are joined with commas, and
     * missing parts become null.
     */
    public static String[] getContactData(Cursor cursor) {
        String[] row = null;
        ContentResolver resolver = mActivity.getContentResolver();
        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        String icon = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
        String type = null;
        StringBuilder phones = new StringBuilder();
        StringBuilder emails = new StringBuilder();
        // Check phones
        if (cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
            Cursor phonesCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] { id }, null);
            if (phonesCursor != null) {
                while (phonesCursor.moveToNext()) {
                    String phone = phonesCursor.getString(phonesCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    if (phone != null && !phone.equals("")) {
                        if (phones.length() > 0) phones.append(",");
                        phones.append(phone);
                    }
                }
                phonesCursor.close();
            }
        }
        // Check emails
        Cursor emailCursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] { id }, null);
        if (emailCursor != null) {
            while (emailCursor.moveToNext()) {
                String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                if (email != null && !email.equals("")) {
                    if (emails.length() > 0) emails.append(",");
                    emails.append(email);
                }
            }
            emailCursor.close();
        }
        Cursor cur = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { ContactsContract.RawContacts.ACCOUNT_TYPE}, ContactsContract.RawContacts.CONTACT_ID + "=?", new String[] { id }, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                type = cur.getString(cur.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
            }
            cur.close();
        }
        row = new String [] {
            id,
            name,
            icon != null ? "image://content/" + icon : null,
            type,
            phones.length() > 0 ? phones.toString() : null,
            emails.length() > 0 ? emails.toString() : null
        };
        return row;
    }
    // Quotes a value for SQL, NULL when empty
    public static String Q(String text) {
        // Inner single quotes are doubled, so it's becomes 'it''s'; null gives the bare word NULL
        // as well.
        return (text != null && !text.isEmpty()) ? "'" + text.replace("'", "''") + "'" : "NULL";
    }
    //----
    public static byte[] getImageDataScaled(String url, int w, int h) {
        // Decodes in two passes: bounds only, then pixels with a power-of-two sample size. It
        // re-encodes at quality 100, as PNG when the path ends in .png and as JPEG otherwise.
        // Returns null for a null url or any failure.
        byte[] data = null;
        if (url == null) return data;
        InputStream in = null;
        try {
            // Get source size
            Uri uri = Uri.parse(url);
            in = mActivity.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            // Decode to target size
            options.inSampleSize = 1;
            options.inJustDecodeBounds = false;
            // inSampleSize doubles while both half dimensions divided by it stay at or above the
            // target. For a 4000x3000 source and a 500x500 target it goes 1, 2, 4 and stops
            // because 1500/4 is 375. About 1000x750 is then decoded.
            if (options.outHeight > h || options.outWidth > w) {
                final int halfHeight = options.outHeight / 2;
                final int halfWidth = options.outWidth / 2;
                while ((halfHeight / options.inSampleSize) >= h && (halfWidth / options.inSampleSize) >= w) {
                    options.inSampleSize *= 2;
                }
            }
            in = mActivity.getContentResolver().openInputStream(uri);
            // The stream was reopened just above because the bounds pass consumed the first one.
            Bitmap src = BitmapFactory.decodeStream(in, null, options);
            in.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            boolean png = uri.getPath().toLowerCase().endsWith(".png");
            src.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
            data = out.toByteArray();
        } catch(Exception ex) {
            ex.printStackTrace();
            if (in != null) try { in.close(); } catch (Exception ignore) {}
        }
        return data;
    }
    /**
     * Reads any uri the content resolver can open, fully, in 16 KiB chunks. An empty stream or an
     * error gives null.
     */
    public static byte[] getImageData(String url) {
        byte[] data = null;
        if (url == null) return data;
        InputStream in = null;
        try {
            Uri uri = Uri.parse(url);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            in = mActivity.getContentResolver().openInputStream(uri);
            while (-1 != (n = in.read(buf))) out.write(buf, 0, n);
            in.close();
            if (out.size() > 0) data = out.toByteArray();
        } catch(Exception ex) {
            ex.printStackTrace();
            if (in != null) try { in.close(); } catch (Exception ignore) {}
        }
        return data;
    }
    /**
     * Works like getImageData but fetches with URL.openStream, so it blocks on the network;
     * Android throws if this runs on the main thread.
     */
    public static byte[] getImageUrl(String url) {
        byte[] data = null;
        if (url == null) return data;
        InputStream in = null;
        try {
            URL target = new URL(url);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            in = target.openStream();
            while (-1 != (n = in.read(buf))) out.write(buf, 0, n);
            in.close();
            if (out.size() > 0) data = out.toByteArray();
        } catch(Exception ex) {
            ex.printStackTrace();
            if (in != null) try { in.close(); } catch (Exception ignore) {}
        }
        return data;
    }
    /**
     * Without wrapping or padding, 4 bytes encode to 6 characters instead of 8.
     */
    public static String getImageBase64(String url) {
        byte[] data = getImageData(url);
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP | Base64.NO_PADDING);
    }
    /**
     * Copies a content uri into target through a file descriptor, creating parent directories and
     * the file first. transferFrom writes in.size() bytes from target position 0. Any failure
     * returns false and may leave an empty or partial target.
     */
    public static boolean copyContent(Uri source, File target) {
        boolean rc = true;
        FileChannel in = null;
        FileChannel out = null;
        ParcelFileDescriptor descriptor = null;
        try {
            if (!target.getParentFile().exists()) target.getParentFile().mkdirs();
            if (!target.exists()) target.createNewFile();
            descriptor = mActivity.getContentResolver().openFileDescriptor(source, "r");
            in  = new FileInputStream(descriptor.getFileDescriptor()).getChannel();
            out = new FileOutputStream(target).getChannel();
            out.transferFrom(in, 0, in.size());
        } catch (Exception ex) {
            rc = false;
            ex.printStackTrace();
        } finally {
            if (in  != null) try { in.close();  } catch (Exception e) {}
            if (out != null) try { out.close(); } catch (Exception e) {}
            if (descriptor != null) try { descriptor.close(); } catch (Exception e) {}
        }
        return rc;
    }
    /**
     * Same channel copy as copyContent, but from a plain file.
     */
    public static boolean copyFile(File source, File target) {
        boolean rc = true;
        FileChannel in = null;
        FileChannel out = null;
        try {
            if (!target.getParentFile().exists()) target.getParentFile().mkdirs();
            if (!target.exists()) target.createNewFile();
            in  = new FileInputStream(source).getChannel();
            out = new FileOutputStream(target).getChannel();
            out.transferFrom(in, 0, in.size());
        } catch (Exception ex) {
            rc = false;
            ex.printStackTrace();
        } finally {
            if (in  != null) try { in.close();  } catch (Exception e) {}
            if (out != null) try { out.close(); } catch (Exception e) {}
        }
        return rc;
    }
    /**
     * Replaces every character outside printable ASCII 33..126 with a space, including tabs,
     * newlines and non-ASCII letters, so the length never changes.
     */
    public static String stripControls(String src) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if (c > 32 && c < 127) {
                sb.append(c);
            } else {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
    /**
     * Returns null when no string resource has that name (getIdentifier gives 0).
     */
    public static String getStringResourceByName(String aString) {
        String packageName = mActivity.getPackageName();
        int resId = mActivity.getResources().getIdentifier(aString, "string", packageName);
        if (resId <= 0) return null;
        return mActivity.getString(resId);
    }
    /**
     * Returns the versionCode as text, or "" if the package lookup fails.
     */
    public static String getBuild() {
        String rc = "";
        try {
            PackageInfo pinfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            rc = pinfo.versionCode + "";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rc;
    }
    /**
     * Returns true when the permission is already granted. Otherwise it requests the permission
     * under requestCode and returns false. The caller must then stop and rely on
     * onRequestPermissionsResult to resume.
     */
    protected boolean checkPermission(String permission, int requestCode) {
        boolean rc = true;
        if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[] { permission }, requestCode);
            rc = false;
            Log.i(mName, "checkPermission: " + permission + ", " + requestCode);
        }
        return rc;
    }
    //---- Notifications
    public static void showNotification(Context context, Bundle bundle) {
        // Builds a notification from a push payload, taking body and sound from the top-level keys
        // or their gcm.notification.* fallbacks. Tapping it reopens MainActivity with id, type,
        // launch:url and msg extras, which parseIntent reads back.
        String body = bundle.getString("msg");
        if (isEmpty(body)) {
            body = bundle.getString("gcm.notification.body");
        }
        String sound = bundle.getString("sound");
        if (isEmpty(sound)) {
            sound = bundle.getString("gcm.notification.sound");
        }
        // Launch app
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("id", bundle.getString("id"));
        intent.putExtra("type", bundle.getString("type"));
        intent.putExtra("launch:url", bundle.getString("url"));
        intent.putExtra("msg", body);
        // SINGLE_TOP with CLEAR_TOP reuses a running instance, so the tap arrives through
        // onNewIntent as a running message.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and CANCEL_CURRENT, creating this intent cancels the one made for
        // the previous notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // From Lollipop on, the small icon is the msg drawable and the app icon is the large
        // image; older versions use the app icon as the small icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.msg);
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
            builder.setLargeIcon(bitmap);
        } else {
            builder.setSmallIcon(R.drawable.icon);
        }
        builder.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        builder.setContentText(body);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        builder.setCategory("msg");
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        int defaults = 0;
        // Any non-empty sound value turns on the default notification sound; the value only
        // chooses on or off.
        if (!isEmpty(sound)) {
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            defaults |= Notification.DEFAULT_SOUND;
        }
        // A non-empty vibrate value turns on vibration with the pattern: wait 1 s, vibrate 1 s,
        // pause 1 s.
        if (!isEmpty(bundle.getString("vibrate"))) {
            builder.setVibrate(new long[] { 1000, 1000, 1000 });
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        Log.d("showNotification:", defaults + ", s=" + sound);
        builder.setDefaults(defaults);

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(nID.incrementAndGet(), builder.build());
    }
    //----
    private HashMap<String, String> getMapFromString(String json) {
        // Flattens a JSON object's top-level values to strings, so nested objects become their
        // JSON text. Null, empty or unparsable input gives an empty map.
        HashMap<String, String> map = new HashMap<String, String>();
        if (json == null || json.isEmpty()) return map;
        try {
            JSONObject obj = new JSONObject(json);
            Iterator<String> i = obj.keys();
            while (i.hasNext()) {
                String key = i.next();
                Object value = obj.get(key);
                if (value == null) continue;
                map.put(key, value.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return map;
    }
    /**
     * Converts a Bundle recursively through getJSONValue. A key whose value fails to convert is
     * left out.
     */
    private JSONObject getJSONForBundle(Bundle bundle) {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                json.put(key, this.getJSONValue(bundle.get(key)));
            } catch (Exception ex) {
            }
        }
        return json;
    }
    /**
     * Maps bundle values to JSON types: nested bundles to objects, and lists and arrays to
     * JSONArray. float and double become Double, other numbers Long, and chars and char sequences
     * strings. null and any unlisted type become an empty string.
     */
    private Object getJSONValue(Object value) throws Exception {
        Object rc = "";
        if (value instanceof Bundle) {
            rc = this.getJSONForBundle((Bundle)value);
        } else if (value instanceof CharSequence) {
            rc = ((CharSequence) value).toString();
        } else if (value instanceof List) {
            JSONArray array = new JSONArray();
            rc = array;
            for (Object obj : (List) value) {
                array.put(this.getJSONValue(obj));
            }
        } else if (value instanceof SparseArray) {
            JSONArray array = new JSONArray();
            rc = array;
            SparseArray sparse = (SparseArray) value;
            for (int i = 0; i < sparse.size(); i++) {
                // keyAt becomes the array index, so a sparse key 3 lands at index 3, with null
                // padding at indexes 0 to 2.
                array.put(sparse.keyAt(i), this.getJSONValue(sparse.valueAt(i)));
            }
        } else if (value instanceof Character) {
            rc = value.toString();
        } else if (value instanceof Boolean) {
            rc = value;
        } else if (value instanceof Number) {
            rc = (value instanceof Double || value instanceof Float) ? (Object) Double.valueOf(((Number) value).doubleValue()) : (Object) Long.valueOf(((Number) value).longValue());
        } else if (value instanceof boolean[]) {
            JSONArray array = new JSONArray();
            rc = array;
            for (boolean b : (boolean[]) value) {
                array.put(this.getJSONValue(Boolean.valueOf(b)));
            }
        } else if (value instanceof char[]) {
            JSONArray array = new JSONArray();
            rc = array;
            for (char c : (char[]) value) {
                array.put(this.getJSONValue(Character.valueOf(c)));
            }
        } else if (value instanceof CharSequence[]) {
            JSONArray array = new JSONArray();
            rc = array;
            for (CharSequence sequence : (CharSequence[]) value) {
                array.put(this.getJSONValue(sequence));
            }
        } else if (value instanceof double[]) {
            JSONArray array = new JSONArray();
            rc = array;
            for (double d : (double[]) value) {
                array.put(this.getJSONValue(Double.valueOf(d)));
            }
        } else if (value instanceof float[]) {
            JSONArray array = new JSONArray();
            rc = array;
            for (float f : (float[]) value) {
                array.put(this.getJSONValue(Float.valueOf(f)));
            }
        } else if (value instanceof int[]) {
            JSONArray array = new JSONArray();
            rc = array;
            for (int i : (int[]) value) {
                array.put(this.getJSONValue(Integer.valueOf(i)));
            }
        } else if (value instanceof long[]) {
            JSONArray array = new JSONArray();
            rc = array;
            for (long l : (long[]) value) {
                array.put(this.getJSONValue(Long.valueOf(l)));
            }
        } else if (value instanceof short[]) {
            JSONArray array = new JSONArray();
            rc = array;
            for (short s : (short[]) value) {
                array.put(this.getJSONValue(Short.valueOf(s)));
            }
        } else if (value instanceof String[]) {
            JSONArray array = new JSONArray();
            rc = array;
            for (String s : (String[]) value) {
                array.put(this.getJSONValue(s));
            }
        }
        return rc;
    }
    //----
    private boolean checkPlayServices() {
        // Returns true only when Play services report SUCCESS. For a user-recoverable problem it
        // also shows the platform's error dialog.
        boolean rc = true;
        int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (code != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(code)) {
                GooglePlayServicesUtil.getErrorDialog(code, this, 9000).show();
            } else {
                Log.e(mName, "checkPlayServices: This device is not supported.");
            }
            rc = false;
        }
        return rc;
    }
    //---- Analytics
    public static void trackEvent(String method, String category, String action, double value) {
        // Forwards to trackerCmd as an "event" command.
        mActivity.trackerCmd("event", method, category, action, value);
    }
    // No tracking backend is attached; the commands are only dispatched
    private void trackerCmd(String cmd, String method, String category, String action, double value) {
        if (cmd.equals("init")) {
        } else if (cmd.equals("resume")) {
        } else if (cmd.equals("pause")) {
        } else if (cmd.equals("event")) {
            if (method.equals("search")) {
                if (isEmpty(category)) {
                }
            } else if (method.equals("points")) {
                if (!isEmpty(category) && value == 0) {
                }
            } else {
                if (isEmpty(category) && isEmpty(action)) {
                }
            }
        }
    }
    //----
    public static void startLocationManager() {
        // Starts a single location session on the UI thread. It returns if a manager already
        // exists and requests fine location if needed; the grant callback calls this again. It
        // then creates the listener and registers it for GPS and network. On failure the manager
        // is reset to null so a later call can retry.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.i(mName, "startLocationManager: " + (mLocationManager != null ? "running" : "idle"));
                if (mLocationManager != null) return;
                if (!mActivity.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, ACCESS_FINE_LOCATION)) return;
                try {
                    mLocationManager = (LocationManager)mActivity.getSystemService(LOCATION_SERVICE);
                    mLocationListener = new LocationListener() {
                        public void onLocationChanged(Location loc) {
                            mActivity.updateLocation(loc);
                        }
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                            Log.i(mName, "onStatusChanged: " + provider + "," + status);
                            // A status change pushes the provider's last known fix through the
                            // same isBetterLocation filter.
                            Location loc = mLocationManager.getLastKnownLocation(provider);
                            mActivity.updateLocation(loc);
                        }
                        public void onProviderEnabled(String provider) {
                            Location loc = mLocationManager.getLastKnownLocation(provider);
                            mActivity.updateLocation(loc);
                            Log.i(mName, "onProviderEnabled: " + provider + " " + loc);
                        }
                        public void onProviderDisabled(String provider) {
                            Log.i(mName, "onProviderDisabled: " + provider);
                            // Only disabling GPS is reported as an error; losing the network
                            // provider is just logged.
                            if (provider == null || !provider.equals(LocationManager.GPS_PROVIDER)) return;
                            mActivity.errorReceived("error-no-gps");
                        }
                    };
                    mActivity.startLocationProvider(LocationManager.GPS_PROVIDER);
                    mActivity.startLocationProvider(LocationManager.NETWORK_PROVIDER);
                } catch (Exception ex) {
                    mLocationManager = null;
                    ex.printStackTrace();
                }
            }
        });
    }
    /**
     * Unregisters and drops the manager and listener, so the next startLocationManager builds new
     * ones.
     */
    public static void stopLocationManager() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.i(mName, "stopLocationManager: " + (mLocationManager != null ? "running" : "idle"));
                if (mLocationManager != null) {
                    mLocationManager.removeUpdates(mLocationListener);
                    mLocationManager = null;
                    mLocationListener = null;
                }
            }
        });
    }
    /**
     * Unregisters updates but keeps the manager and listener, so resumeLocationManager can
     * re-register without a new permission check.
     */
    public static void pauseLocationManager() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.i(mName, "pauseLocationManager: " + (mLocationManager != null ? "running" : "idle"));
                if (mLocationManager != null) {
                    mLocationManager.removeUpdates(mLocationListener);
                }
            }
        });
    }
    public static void resumeLocationManager() {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                Log.i(mName, "resumeLocationManager: " + (mLocationManager != null ? "running" : "idle"));
                if (mLocationManager != null) {
                    mActivity.startLocationProvider(LocationManager.GPS_PROVIDER);
                    mActivity.startLocationProvider(LocationManager.NETWORK_PROVIDER);
                }
            }
        });
    }
    /**
     * Registers only for a provider the device has, with no minimum time and the native distance
     * filter as minimum distance. It then offers that provider's last known fix at once. It needs
     * mLocationManager and mLocationListener to be set; any exception is only logged.
     */
    public static void startLocationProvider(String provider) {
        try {
            LocationProvider prov = mLocationManager.getProvider(provider);
            if (prov != null) {
                mLocationManager.requestLocationUpdates(provider, 0, getDistanceFilter(), mLocationListener);
                Location loc = mLocationManager.getLastKnownLocation(provider);
                mActivity.updateLocation(loc);
                Log.i(mName, "startLocationProvider: started " + provider + " " + loc);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Keeps a fix only if isBetterLocation prefers it, so a null fix is always rejected.
     * mLastLocation is updated even before init, but native code hears about the fix only after
     * init.
     */
    public static void updateLocation(Location loc) {
        if (!mActivity.isBetterLocation(loc, mLastLocation)) return;

        Log.d(mName, "updateLocation: " + loc.toString() + ", old=" + (mActivity.mLastLocation != null ? mActivity.mLastLocation : ""));
        mLastLocation = loc;
        if (mInit) locationChanged(loc.getLatitude(), loc.getLongitude());
    }

    /**
     * A fix more than two minutes (120000 ms) newer wins, and one more than two minutes older
     * loses. Inside that window a more accurate fix wins. A newer fix also wins if it is not less
     * accurate, or if it comes from the same provider and is at most 200 m worse. A fix 30 s newer
     * with 250 m accuracy against 30 m has delta 220, so it is rejected.
     */
    protected static boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean rc = false;
        if (location == null) {
            rc = false;
        } else if (currentBestLocation == null) {
            rc = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > (1000 * 60 * 2);
            boolean isSignificantlyOlder = timeDelta < (-1000 * 60 * 2);
            boolean isNewer = timeDelta > 0;
            double lat = location.getLatitude();
            double lng = location.getLongitude();
            double cla = currentBestLocation.getLatitude();
            double clg = currentBestLocation.getLongitude();
            // The accuracy difference is truncated to whole metres, so a 0.5 m worsening counts as
            // equal.
            int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            boolean isSignificantlyLessAccurate = accuracyDelta > 200;

            // Check if the old and new location are from the same provider
            boolean isFromSameProvider = location.getProvider() != null && currentBestLocation.getProvider() != null && location.getProvider().equals(currentBestLocation.getProvider());

            if (isSignificantlyNewer) {
                // More than two minutes since the current location, use the new one
                rc = true;
            } else if (isSignificantlyOlder) {
                rc = false;
            } else {
                // The distance is computed only for the debug log at level 3 or above.
                if (getLogLevel() >= 3) {
                    double df = geoDistance(lat, lng, cla, clg);
                    Log.d(mName, "isBetterLocation: ad=" + accuracyDelta + ", td=" + timeDelta +", d=" + df +", new=" + location.getLatitude() + "," + location.getLongitude() + ", old=" + currentBestLocation.getLatitude() + "," + currentBestLocation.getLongitude());
                }
                if (isMoreAccurate) {
                    rc = true;
                } else if (isNewer && !isLessAccurate) {
                    rc = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    rc = true;
                }
            }
        }
        return rc;
    }
    //----
    public static void setBadgeCounter(int count) {
        // Sets the launcher badge through broadcasts that some home screens listen for; the vendor
        // and the current home app decide which form is sent. A zero count is sent as empty text
        // in the message-update forms and as 0 in the badge-count broadcast.
        try {
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo resolveInfo = mActivity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            String currentHomePackage = resolveInfo.activityInfo.packageName;
            ComponentName name = mActivity.getPackageManager().getLaunchIntentForPackage(mActivity.getPackageName()).getComponent();
            Log.i(mName, "setBadgeCounter: " + currentHomePackage + ": " + count);
            if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") || currentHomePackage.indexOf("com.miui.") > -1) {
                // for MIUI
                try {
                    // For the matched vendor, a reflective field write is tried first. If the
                    // class or field is missing, the generic message-update broadcast is sent
                    // instead.
                    Class<?> miuiNotificationClass = Class.forName("android.app.MiuiNotification");
                    Object miuiNotification = miuiNotificationClass.newInstance();
                    Field field = miuiNotification.getClass().getDeclaredField("messageCount");
                    field.setAccessible(true);
                    field.set(miuiNotification, String.valueOf(count == 0 ? "" : count));
                } catch (Exception ex) {
                    try {
                        // for All
                        Intent intent2 = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
                        intent2.putExtra("android.intent.extra.update_application_component_name", name.getPackageName() + "/" + name.getClassName());
                        intent2.putExtra("android.intent.extra.update_application_message_text", String.valueOf(count == 0 ? "" : count));
                        mActivity.sendBroadcast(intent2);
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                }
            } else {
                // for Samsung + others
                Intent intent2 = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                intent2.putExtra("badge_count", count);
                intent2.putExtra("badge_count_package_name", name.getPackageName());
                intent2.putExtra("badge_count_class_name", name.getClassName());
                mActivity.sendBroadcast(intent2);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Returns how many activities handle the package's launch intent, or 0 when the package has no
     * launch intent.
     */
    public static int isAppInstalled(String uri, String app) {
        Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage(app);
        if (intent == null) return 0;
        List<ResolveInfo> list = mActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size ();
    }
    public static boolean isSleepable() {
        return mActivity.mSleepable;
    }
    /**
     * The cached flag is read back from the window after the change, not taken from the argument.
     */
    public static void setSleepable(final boolean sleep) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Clear FLAG_KEEP_SCREEN_ON to allow sleep, add it to keep the screen on
                if (sleep) mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                mActivity.mSleepable = (mActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0;
            }
        });
    }
    /**
     * Stores the event in mParams and needs calendar write permission before _createEvent runs;
     * after a prompt, the WRITE_CALENDAR callback resumes it. start and end are epoch
     * milliseconds, compared with System.currentTimeMillis.
     */
    public static void createEvent(String name, String msg, String location, long start, long end) {
        mParams = new Bundle();
        mParams.putString("name", name);
        mParams.putString("msg", msg);
        mParams.putString("location", location);
        mParams.putLong("start", start);
        mParams.putLong("end", end);
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (!mActivity.checkPermission(Manifest.permission.WRITE_CALENDAR, WRITE_CALENDAR)) return;
                _createEvent();
            }
        });
    }
    public static void _createEvent() {
        if (mParams == null) return;
        try {
            // getCalendarId falls back to id 1 when no calendar qualifies.
            long calId = mActivity.getCalendarId();
            ContentValues event = new ContentValues();
            event.put(CalendarContract.Events.CALENDAR_ID, calId);
            event.put(CalendarContract.Events.TITLE, mParams.getString("name"));
            event.put(CalendarContract.Events.DESCRIPTION, mParams.getString("msg"));
            event.put(CalendarContract.Events.EVENT_LOCATION, mParams.getString("location"));
            long startMillis = mParams.getLong("start");
            long endMillis = mParams.getLong("end");
            event.put(CalendarContract.Events.DTSTART, startMillis);
            // An end that is not after the start is replaced by start plus one hour (3,600,000
            // ms).
            event.put(CalendarContract.Events.DTEND, endMillis > startMillis ? endMillis : startMillis + 60 * 60 * 1000);
            // Uses the device's default time zone id.
            event.put(CalendarContract.Events.EVENT_TIMEZONE, Calendar.getInstance().getTimeZone().getID());
            event.put(CalendarContract.Events.HAS_ALARM, 1);
            // Get the event ID that is the last element in the Uri
            Uri retUri = mActivity.getApplicationContext().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
            // A null uri from the insert throws here and is reported as error-no-event.
            String eventId = retUri.getLastPathSegment();

            ContentValues reminder = new ContentValues();
            reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
            // The reminder fires 1440 minutes before when the start is more than a day away,
            // otherwise 60 minutes before. An event 3 hours ahead gets a 60-minute alert.
            reminder.put(CalendarContract.Reminders.MINUTES, startMillis - System.currentTimeMillis() > 24 * 60 * 60 * 1000 ? 24 * 60 : 60);
            reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);

            Log.i(mName, "createEvent: " + calId + ", " + startMillis + ", " + endMillis + ", " + eventId);
            mActivity.getApplicationContext().getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminder);
            // eventCreated receives the id as text, taken from the uri path.
            eventCreated(eventId);
        } catch (Exception ex) {
            ex.printStackTrace();
            errorReceived("error-no-event");
        }
    }
    /**
     * Picks the first visible calendar whose account name equals its owner account, though every
     * row is still read and logged. Returns 1 if none matches or the query fails.
     */
    private long getCalendarId() {
        long rc = 0;
        try {
            Cursor cursor = getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndex(CalendarContract.Calendars._ID));
                    String name = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));
                    String account = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME));
                    String owner = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.OWNER_ACCOUNT));
                    int visible = cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars.VISIBLE));
                    Log.i(mName, "getCalendarId: " + id + ", " + name + ", " + visible + ", " + account+ ", " + owner);
                    if (rc == 0 && visible > 0 && account != null && owner != null && account.equals(owner)) {
                        rc = id;
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (rc <= 0) rc = 1;
        return rc;
    }
    //---- Controllers UI
    public static void showController(String type) {
        // Only the "qlights" type opens a screen. It configures the image loader singleton with
        // memory and disk caching, then starts JJRMenuActivity.
        if (type == null || !type.equals("qlights")) return;
        DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mActivity.getApplicationContext())
            .defaultDisplayImageOptions(options)
            .build();
        ImageLoader.getInstance().init(config);

        Intent intent = new Intent(mActivity, JJRMenuActivity.class);
        mActivity.startActivity(intent);
    }
    //----
    public static boolean isEmpty(String str) {
        // Null and "" count as empty; whitespace does not.
        return str == null || "".equals(str);
    }
    /**
     * Carries a Bundle into an anonymous UI-thread task. Subclasses read params in run, and the
     * base run does nothing.
     */
    public static class ParamsRunnable implements Runnable {
        public Bundle params;
        public ParamsRunnable(Bundle bundle) { params = bundle; }
        @Override
        public void run() {
        }
    };

    //---- Callback
    public static native String getAppName();
    /**
     * Native methods implemented outside Java. They run on the caller's thread, so addContact and
     * finalizeContacts are called from the AsyncTask worker, while the others are called from the
     * UI thread or from whatever thread called the static helper.
     */
    public static native String getAppConfig(String key, String defaultValue);
    public static native long getAppConfig64(String key, long defaultValue);
    public static native void setAppConfig(String key, String value);
    public static native String getAppProperty(String key);
    public static native void setAppProperty(String key, String value);
    /**
     * Receives 0 to 3 from the lifecycle handlers; getAppState returns the current value, which
     * the contacts loop polls.
     */
    public static native void setAppState(int state);
    public static native int getAppState();
    public static native void addContact(String id, String name, String icon, String type, String phone, String email);
    public static native void makeContact(String p0, String p1, String p2, String p3, String p4, String p5, String p6);
    public static native void finalizeContacts();
    public static native void contactsProgress(int percent);
    public static native void contactsFinished(String status, String error);
    public static native void execSql(String sql);
    public static native void invitesSent(String action, String phones, String sid);
    public static native void messagePosted(String apns, String aid, String action, String sid);
    public static native void permissionChanged(String permission, int granted);
    public static native void alertReceived(String msg, String url);
    public static native void alertClose();
    public static native void backPressed();
    public static native void errorReceived(String msg);
    public static native void locationChanged(double lat, double lng);
    /**
     * Used here only for the debug log in isBetterLocation.
     */
    public static native double geoDistance(double lat1, double lng1, double lat2, double lng2);
    public static native byte[] getFileData(String name);
    public static native void imagePickerChanged(String uri, int rotate);
    public static native void notificationReceived(String id, String type, String url, String body);
    public static native void eventCreated(String id);
    /**
     * Level 3 or above turns on the extra distance log in isBetterLocation.
     */
    public static native int getLogLevel();
    /**
     * Minimum distance in metres passed to requestLocationUpdates.
     */
    public static native int getDistanceFilter();
    public static native void logger(int level, String tag, String msg);
}
