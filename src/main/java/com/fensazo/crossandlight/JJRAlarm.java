package com.fensazo.crossandlight;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

/**
 * Class used to set Alarm
 */
public class JJRAlarm extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The wake lock is held until the download has finished, then released.
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wl.acquire();

        Log.i("qraiderlightshowservice", "onRec");

        // Download the light show data
        JJRLightShowActivity.DownloadLightsData mytask = new JJRLightShowActivity.DownloadLightsData(context) {
            @Override
            protected void onPostExecute(Boolean result) {
                wl.release();
            }
        };
        mytask.execute();
    }

    public void SetAlarm(Context context)
    {
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, JJRAlarm.class);
        // Request code 0 with no flags yields the same PendingIntent on each call, so calling
        // SetAlarm again replaces the earlier alarm rather than adding one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        Log.i("qraiderlightshowservice", "SetAlarm");
        // First run comes 15 minutes out, then every 36 hours (INTERVAL_HALF_DAY * 3).
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_HALF_DAY * 3, pi);
    }
}
