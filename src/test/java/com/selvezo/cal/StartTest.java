package com.selvezo.cal;

import static org.junit.Assert.*;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsAndReportsStates() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity.initMain();
        c.pause().resume();
        assertEquals(0, QtHost.appState);
        assertTrue(QtHost.calls.toString(), QtHost.calls.contains("setAppState[1]"));
    }
}
