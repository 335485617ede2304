package com.fensazo.crossandlight;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Scanner;

/**
 * Holds the light-show data download that JJRAlarm runs.
 */
public class JJRLightShowActivity {

    /**
     * Downloads the light-show data, a JSON object, from the lightshow_data_url setting and stores
     * each of its values as a string in the "com.fensazo.Shirley" preferences under its name, where
     * the Info and Help screens read them. A failed download leaves the preferences as they were.
     */
    public static class DownloadLightsData extends AsyncTask<Void, Void, Boolean> {
        private final Context mContext;

        public DownloadLightsData(Context context) {
            mContext = context.getApplicationContext();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                URL url = new URL(mContext.getString(R.string.lightshow_data_url));
                JSONObject data;
                try (InputStream in = url.openStream()) {
                    data = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                }
                SharedPreferences.Editor editor = mContext.getSharedPreferences("com.fensazo.Shirley", Context.MODE_PRIVATE).edit();
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    editor.putString(key, data.getString(key));
                }
                return editor.commit();
            } catch (Exception ex) {
                Log.e("qraiderlightshowservice", "DownloadLightsData: " + ex);
                return false;
            }
        }
    }
}
