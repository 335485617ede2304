/*
 * Builds a help screen whose titles and bodies come from the "com.fensazo.Shirley" preferences
 * when a stored value is longer than two characters, and otherwise from string resources. The app
 * name resolved first is reused in both the first title and the fallback first body, so they
 * always match. The second body may bold one substring, either through a span on stored text or
 * through HTML built from resource pieces. A watermark image is loaded through the shared image
 * loader.
 */
package com.fensazo.crossandlight;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Help screen. Its texts come from the "com.fensazo.Shirley" preferences when stored values are
 * long enough, otherwise from string resources.
 */
public class JJRHelpFragment extends Fragment {
    Switch autophotoswitch;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.jjrhelp_fragment, container, false);

        JJRAutoResizeTextView title1 = (JJRAutoResizeTextView)v.findViewById(R.id.help_title1);
        JJRAutoResizeTextView title2 = (JJRAutoResizeTextView)v.findViewById(R.id.help_title2);

        JJRAutoResizeTextView body1 = (JJRAutoResizeTextView)v.findViewById(R.id.help_body1);
        JJRAutoResizeTextView body2 = (JJRAutoResizeTextView)v.findViewById(R.id.help_body2);

        SharedPreferences prefs = getActivity().getSharedPreferences("com.fensazo.Shirley", Context.MODE_PRIVATE);
        // The preference key is itself a string resource, and the resource app name is the
        // fallback when no entry is stored.
        String appn = prefs.getString(getString(R.string.kDEFAULT_APP_NAME), getResources().getString(R.string.lightshow_app_name));

        SpannableString whatString;

        // A stored name of two characters or fewer counts as unset. For example, "AB" fails the
        // length > 2 test, so the resource name is used and also written back into appn for the
        // body text below.
        if(appn.length() > 2)
        {
            whatString = new SpannableString("What is "+appn);
            // A scale of 1f on characters 0 to 4 ("What") leaves their size unchanged.
            whatString.setSpan(new RelativeSizeSpan(1f), 0,4, 0);
        }
        else {
            String appName = getResources().getString(R.string.lightshow_app_name);
            whatString = new SpannableString("What is " + appName);
            whatString.setSpan(new RelativeSizeSpan(1f), 0, 4, 0);
            appn = appName;
        }

        SpannableString whenString = new SpannableString("When do I Join the Light Show?");
        // Characters 0 to 4 cover "When", again at an unchanged scale of 1f.
        whenString.setSpan(new RelativeSizeSpan(1f), 0, 4, 0);

        SpannableString howString =new SpannableString("Automatically record footage of the light show?");
        howString.setSpan(new RelativeSizeSpan(1f), 0, 3, 0);

        title1.setText(whatString);
        title2.setText(whenString);

        // The "0" default is a marker that always fails the length > 2 test below.
        String body1text = prefs.getString(getString(R.string.kDEFAULT_WHATISTEXT), "0");
        if(body1text.length() > 2)
        {
            body1.setText(body1text);
        }
        else
        {
            // appn is, by this point, either the stored name or the resource name chosen above.
            body1.setText(appn+" "+getResources().getString(R.string.body1text));
        }

        String wtj1 = getResources().getString(R.string.WhenToJoinString1);
        String wtjb = getResources().getString(R.string.WhenToJoinBold);
        String wtj2 = getResources().getString(R.string.WhenToJoinString2);

        // Both defaults are "0", so an absent entry is treated as too short and sends the code to
        // the resource fallback.
        String kwtj1 = prefs.getString(getString(R.string.kDEFAULT_WHEN), "0");
        String kwtjb = prefs.getString(getString(R.string.kDEFAULT_WHENBOLD), "0");

        if(kwtj1.length() > 2)
        {
            // Only the first occurrence of the bold part is styled. A bold part of two characters
            // or fewer, such as its "0" marker, counts as unset like the texts above: none is styled.
            if(kwtjb.length() > 2 && kwtj1.contains(kwtjb)) {
                SpannableStringBuilder sb = new SpannableStringBuilder(kwtj1);
                final StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);

                // For example, kwtj1 "Join at 8 PM tonight" with kwtjb "8 PM" gives indexOf 8 and
                // a span from 8 to 12. The inclusive flags also make any text later inserted at
                // either edge bold.
                sb.setSpan(bss, kwtj1.indexOf(kwtjb), kwtj1.indexOf(kwtjb) + kwtjb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                body2.setText(sb);
            }
            else
                body2.setText(kwtj1);
        }
        else body2.setText(Html.fromHtml(wtj1+" <b>"+wtjb+"</b>"+wtj2));

        // Shows the background watermark image
        ImageView watermark = (ImageView) v.findViewById(R.id.help_watermark);

        final ImageLoader imageLoader = ImageLoader.getInstance();
        // Loaded asynchronously by the image loader that JJRApplication initialises, like the top
        // image on the info screen.
        imageLoader.displayImage("drawable://" + R.drawable.jjrnbg, watermark);

        return v;
    }

    /**
     * Adds nothing beyond the framework's own onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
