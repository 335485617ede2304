/*
 * Robolectric tests of the light-show module. They cover the application's image loader setup, the
 * menu's Info and Help switching with its refresh alarm, and which texts the two screens take from
 * the "com.fensazo.Shirley" preferences or from the resources. They also cover the alarm-driven
 * download from a local server and the auto-resizing text view. AsyncTask work runs inline by
 * default; one test swaps in a queuing executor so it can watch the wake lock while the download
 * is pending. The store, open, view and help helpers all act on the menu that was opened last.
 */
package com.fensazo.crossandlight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LightShowTest {
    Application app = RuntimeEnvironment.getApplication();
    JJRMenuActivity menu;

    @Before
    public void setUp() {
        // Runs AsyncTask work on the calling thread, so a task that a test starts has finished
        // before the test's next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Takes alternating name and value arguments and commits each pair separately. An odd count
     * throws ArrayIndexOutOfBoundsException on the last name.
     */
    void store(String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            app.getSharedPreferences("com.fensazo.Shirley", Context.MODE_PRIVATE).edit().putString(pairs[i], pairs[i + 1]).commit();
        }
    }

    JJRMenuActivity open() {
        // Drives the activity through create, start and resume, so the first fragment and the
        // alarm exist before the asserts. Overwriting menu makes view() and help() act on this
        // newest menu.
        return menu = Robolectric.buildActivity(JJRMenuActivity.class).setup().get();
    }

    TextView view(int id) {
        return (TextView) menu.findViewById(id);
    }

    String text(int id) {
        return view(id).getText().toString();
    }

    // Delivers the data refresh alarm that the menu scheduled
    void fire() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Fires the earliest scheduled alarm, then idles the main looper so that the broadcast and
        // the work it posts both run.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    void help() {
        // The click commits a fragment transaction, and the idle runs it so the Help views exist
        // before they are looked up.
        menu.findViewById(R.id.menu_help).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void applicationSetsUpTheImageLoader() {
        assertTrue(app instanceof JJRApplication);
        assertSame(app, JJRApplication.getAppContext());
        assertTrue(ImageLoader.getInstance().isInited());
    }

    @Test
    public void menuShowsInfoThenHelpAndSchedulesTheRefresh() {
        open();
        assertTrue(menu.getFragmentManager().findFragmentById(R.id.menu_container) instanceof CUEInfoFragment);
        help();
        assertTrue(menu.getFragmentManager().findFragmentById(R.id.menu_container) instanceof JJRHelpFragment);

        // Checks the schedule: a wakeup alarm that repeats every 36 hours (129,600,000 ms), first
        // due 15 minutes from now within a 10-second tolerance, whose PendingIntent targets
        // JJRAlarm.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(36 * 60 * 60 * 1000L, alarm.getIntervalMs());
        assertEquals(System.currentTimeMillis() + 15 * 60 * 1000, alarm.getTriggerAtMs(), 10000.0);
        assertEquals(JJRAlarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void infoShowsTheLayoutTextsUntilStoredOnesReplaceThem() {
        open();
        // With nothing stored, each text and the ticket link come from the layout's initial string
        // resources.
        assertEquals(app.getString(R.string.kTITLE_INITIAL_VALUE), text(R.id.cueinfo_titleTV));
        assertEquals(app.getString(R.string.kEMAIL_INITIAL_VALUE), text(R.id.cueinfo_emailButton));
        view(R.id.cueinfo_fomoButton).performClick();
        assertEquals(app.getString(R.string.kLINKURL_INITIAL_VALUE), shadowOf(menu).getNextStartedActivity().getDataString());

        // After reopening, only some stored keys show: title keeps its resource text while
        // subtitle and footer_right_body take the stored values, and email and link_url change
        // what the buttons start.
        store("title", "ACME lights INC", "subtitle", "Tonight", "email", "team@x.org", "footer_right_body", "12",
                "link_url", "http://localhost/tickets");
        open();
        assertEquals(app.getString(R.string.kTITLE_INITIAL_VALUE), text(R.id.cueinfo_titleTV));
        assertEquals("Tonight", text(R.id.cueinfo_subtitleTV));
        assertEquals(app.getString(R.string.kBODY_INITIAL_VALUE), text(R.id.cueinfo_bodyTV));
        assertEquals("12", text(R.id.cueinfo_footerBodyRightTV));
        assertEquals(app.getString(R.string.kFOOTERBODYLEFT_INITIAL_VALUE), text(R.id.cueinfo_footerBodyLeftTV));

        view(R.id.cueinfo_emailButton).performClick();
        // The email button starts a chooser; the mail intent rides inside it as EXTRA_INTENT, with
        // the stored address as its only recipient.
        Intent mail = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"team@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        view(R.id.cueinfo_fomoButton).performClick();
        assertEquals("http://localhost/tickets", shadowOf(menu).getNextStartedActivity().getDataString());
    }

    @Test
    public void helpTextsComeFromTheResources() {
        // With app_name stored as "AB", the Help title and body still use the resource name,
        // unlike the stored "Glow" in the next test.
        store("app_name", "AB");
        open();
        help();
        assertEquals("What is Cross and Light", text(R.id.help_title1));
        assertEquals("Cross and Light " + app.getString(R.string.body1text), text(R.id.help_body1));
        Spanned when = (Spanned) view(R.id.help_body2).getText();
        assertEquals("Open the app when the show is announced and hold up your phone.", when.toString());
        // The default second body is a Spanned whose first StyleSpan is bold and covers exactly
        // "when the show is announced".
        StyleSpan bold = when.getSpans(0, when.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("when the show is announced", when.subSequence(when.getSpanStart(bold), when.getSpanEnd(bold)).toString());

        // A stored text with no stored bold part shows plain
        store("when_to_join", "Gates open at 20:00");
        open();
        help();
        CharSequence plain = view(R.id.help_body2).getText();
        assertEquals("Gates open at 20:00", plain.toString());
        // Wrapping the text in SpannableString lets the check work whether getText returned a
        // plain String or a span-free Spanned.
        assertEquals(0, new SpannableString(plain).getSpans(0, plain.length(), StyleSpan.class).length);
    }

    @Test
    public void helpTextsComeFromTheStoredValues() {
        store("app_name", "Glow", "what_is_text", "A show of phones.", "when_to_join", "Join at 8 pm sharp", "when_to_join_bold", "8 pm");
        open();
        help();
        assertEquals("What is Glow", text(R.id.help_title1));
        assertEquals("A show of phones.", text(R.id.help_body1));
        Spanned when = (Spanned) view(R.id.help_body2).getText();
        StyleSpan bold = when.getSpans(0, when.length(), StyleSpan.class)[0];
        // The bold span covers exactly the stored when_to_join_bold text inside the stored
        // sentence.
        assertEquals("8 pm", when.subSequence(when.getSpanStart(bold), when.getSpanEnd(bold)).toString());
    }

    @Test
    public void alarmDownloadsTheDataThatTheScreensShow() throws Exception {
        open();
        File data = new File(app.getCacheDir(), "lightshow.json");
        // The JSON mixes string and number values; footer_left_body 3 later shows as "3", since
        // the download stores every value through getString.
        Files.write(data.toPath(), "{\"title\":\"Glow Night\",\"app_name\":\"Glow\",\"footer_left_body\":3}".getBytes("UTF-8"));
        HttpServer server = LightsDataServer.start(data, LightsDataServer.PORT);
        List<Runnable> background = new ArrayList<>();
        // Queues the download instead of running it, so the wake lock can be checked while the
        // work is still pending.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        try {
            fire();
            // The device stays awake until the download has finished
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            assertTrue(lock.isHeld());
            // Runs the queued download, then idles the main looper so the main-thread completion
            // work runs before the lock is checked again.
            background.get(0).run();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(lock.isHeld());
        } finally {
            // Stops the server and restores the inline executor even when an assertion fails.
            server.stop(0);
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        }
        // A fresh menu reads the downloaded preferences into the Info and Help screens.
        open();
        assertEquals("Glow Night", text(R.id.cueinfo_titleTV));
        assertEquals("3", text(R.id.cueinfo_footerBodyLeftTV));
        help();
        assertEquals("What is Glow", text(R.id.help_title1));

        // With the server down nothing changes
        fire();
        // The failed download leaves the earlier title in place, because DownloadLightsData
        // catches the exception and returns false before any commit.
        assertEquals("Glow Night", app.getSharedPreferences("com.fensazo.Shirley", Context.MODE_PRIVATE).getString("title", null));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void autoResizeShrinksOnlyTextThatDoesNotFit() {
        // NATIVE graphics mode gives real text measurement, so the StaticLayout heights depend on
        // actual glyph sizes.
        JJRAutoResizeTextView view = new JJRAutoResizeTextView(app);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        view.setText("A long line of text that cannot fit in this small view at its first size");
        // layout() calls onLayout. The long sentence at 40 px wraps to more height than the
        // 60-pixel box holds, so the size steps down one pixel at a time until it fits or reaches
        // 8.
        view.layout(0, 0, 200, 60);
        assertTrue(view.getTextSize() < 40);

        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        view.setText("Hi");
        // Two letters at 40 px fit a 400 by 200 box on the first check, so the loop never runs and
        // the size stays 40.
        view.layout(0, 0, 400, 200);
        assertEquals(40, view.getTextSize(), 0);
    }
}
