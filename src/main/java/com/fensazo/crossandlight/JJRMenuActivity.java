package com.fensazo.crossandlight;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

/**
 * The light-show module's screen: an Info and a Help button over one container that shows
 * CUEInfoFragment or JJRHelpFragment, Info first.
 */
public class JJRMenuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jjrmenu_activity);

        findViewById(R.id.menu_info).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                show(new CUEInfoFragment());
            }
        });
        findViewById(R.id.menu_help).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                show(new JJRHelpFragment());
            }
        });
        if (savedInstanceState == null) show(new CUEInfoFragment());

        // Schedules the light-show data refresh
        new JJRAlarm().SetAlarm(this);
    }

    private void show(Fragment screen) {
        getFragmentManager().beginTransaction().replace(R.id.menu_container, screen).commit();
    }
}
