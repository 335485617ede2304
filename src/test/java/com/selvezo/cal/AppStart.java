package com.selvezo.cal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensazo.crossandlight.JJRMenuActivity;
import com.fensazo.crossandlight.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: does the host's part. Launches MainActivity with the launcher intent, calls
 * initMain() and showController("qlights") as the Qt side does, opens the started light-show menu,
 * and prints what its Info and Help screens show and the callbacks the Qt side received.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        MainActivity.initMain();
        MainActivity.showController("qlights");
        Intent started = shadowOf(main).getNextStartedActivity();
        System.out.println("MainActivity started " + started.getComponent().getClassName());

        Activity menu = Robolectric.buildActivity(JJRMenuActivity.class, started).setup().get();
        System.out.println("Info screen:");
        print(menu.findViewById(R.id.menu_container));
        menu.findViewById(R.id.menu_help).performClick();
        shadowOf(menu.getMainLooper()).idle();
        System.out.println("Help screen:");
        print(menu.findViewById(R.id.menu_container));
        System.out.println("Qt side received: " + QtHost.calls);
    }

    private static void print(View view) {
        if (view instanceof TextView) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
