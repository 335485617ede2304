/*
 * Builds an info screen from a layout, shows a top image through the shared image loader and, only
 * while the fragment is attached to an activity, applies three bundled fonts, swaps in texts
 * stored in the "com.fensazo.Shirley" preferences and wires two buttons. The email button sends
 * mail to whatever address its own text holds when it is clicked. The link button opens a URL that
 * is fixed once, during onCreateView, from a string resource or a stored preference. No fields are
 * kept: all state lives in the views and in the URL captured by the listener.
 */
package com.fensazo.crossandlight;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Info screen whose texts start as the layout's own and may be replaced by values kept in the
 * "com.fensazo.Shirley" preferences file. A text is replaced only when its key is present there.
 */
public class CUEInfoFragment extends Fragment {

    /**
     * Returns the inflated view in every case. When isAdded() is false, only the image is
     * requested, and the layout's own texts and fonts remain with no click handlers attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the framework adds the returned view to the container
        // itself; passing the container still lets the root's layout params resolve.
        final View v = inflater.inflate(R.layout.cueinfo_fragment, container, false);

        ImageView imageView = (ImageView) v.findViewById(R.id.CUEInfoTopImageView);
        final ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage("drawable://" + R.drawable.jjrfans, imageView);

        // Textviews and Buttons
        final JJRAutoResizeTextView titleTV = (JJRAutoResizeTextView) v.findViewById(R.id.cueinfo_titleTV);
        final JJRAutoResizeTextView subtitleTV = (JJRAutoResizeTextView) v.findViewById(R.id.cueinfo_subtitleTV);
        final JJRAutoResizeTextView bodyTV = (JJRAutoResizeTextView) v.findViewById(R.id.cueinfo_bodyTV);
        final Button emailButton = (Button) v.findViewById(R.id.cueinfo_emailButton);
        final JJRAutoResizeTextView fomoTV = (JJRAutoResizeTextView) v.findViewById(R.id.cueinfo_fomoTV);
        final Button fomoButton = (Button) v.findViewById(R.id.cueinfo_fomoButton);
        final JJRAutoResizeTextView disclaimerTV = (JJRAutoResizeTextView) v.findViewById(R.id.cueinfo_disclaimerTV);
        final JJRAutoResizeTextView footerTitleLeftTV = (JJRAutoResizeTextView) v.findViewById(R.id.cueinfo_footerTitleLeftTV);
        final JJRAutoResizeTextView footerTitleCenterTV = (JJRAutoResizeTextView) v.findViewById(R.id.cueinfo_footerTitleCenterTV);
        final JJRAutoResizeTextView footerTitleRightTV = (JJRAutoResizeTextView) v.findViewById(R.id.cueinfo_footerTitleRightTV);
        final JJRAutoResizeTextView footerBodyLeftTV= (JJRAutoResizeTextView) v.findViewById(R.id.cueinfo_footerBodyLeftTV);
        final JJRAutoResizeTextView footerBodyCenterTV= (JJRAutoResizeTextView) v.findViewById(R.id.cueinfo_footerBodyCenterTV);
        final JJRAutoResizeTextView footerBodyRightTV = (JJRAutoResizeTextView) v.findViewById(R.id.cueinfo_footerBodyRightTV);

        // Every step below calls getActivity(), which returns null before the fragment is
        // attached, so the whole block is skipped rather than failing.
        if(isAdded())
        {
            // The fonts are read from assets again each time the view is created; no Typeface is
            // cached between calls.
            Typeface reg = Typeface.createFromAsset(getActivity().getAssets(), "fonts/proximanovaaltregular.otf");
            Typeface bold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/proximanovaaltbold.otf");
            Typeface italic = Typeface.createFromAsset(getActivity().getAssets(), "fonts/proximanovaaltregularitalic.otf");

            // Fonts are all-or-nothing: if any one of the three is null, every view keeps its
            // layout font instead of getting a mix.
            if(reg != null && bold != null && italic != null)
            {
                titleTV.setTypeface(bold);
                subtitleTV.setTypeface(reg);
                bodyTV.setTypeface(reg);
                emailButton.setTypeface(italic);
                fomoTV.setTypeface(bold);
                fomoButton.setTypeface(italic);
                disclaimerTV.setTypeface(italic);
                footerTitleLeftTV.setTypeface(reg);
                footerTitleCenterTV.setTypeface(reg);
                footerTitleRightTV.setTypeface(reg);
                footerBodyLeftTV.setTypeface(bold);
                footerBodyCenterTV.setTypeface(bold);
                footerBodyRightTV.setTypeface(bold);
            }

            // This resource URL stays in use when the preferences hold no link entry.
            String fomoURL = getActivity().getResources().getString(R.string.kLINKURL_INITIAL_VALUE);

            // JJRHelpFragment reads the same private preferences file, so both screens share any
            // stored values.
            SharedPreferences prefs = getActivity().getSharedPreferences("com.fensazo.Shirley", Context.MODE_PRIVATE);
            if(prefs != null)
            {
                // The _INIT strings serve only as getString fallbacks below. Each read is guarded
                // by contains(), so a missing key leaves the layout text in place rather than
                // showing these.
                String kTITLE_INIT = getActivity().getResources().getString(R.string.kTITLE_INITIAL_VALUE);
                String kSUBTITLE_INIT = getActivity().getResources().getString(R.string.kSUBTITLE_INITIAL_VALUE);
                String kBODY_INIT = getActivity().getResources().getString(R.string.kBODY_INITIAL_VALUE);
                String kEMAIL_INIT = getActivity().getResources().getString(R.string.kEMAIL_INITIAL_VALUE);
                String kFOMO_INIT = getActivity().getResources().getString(R.string.kFOMO_INITIAL_VALUE);
                String kFOMOBUTTON_INIT = getActivity().getResources().getString(R.string.kFOMOBUTTON_INITIAL_VALUE);
                String kDISCLAIMER_INIT = getActivity().getResources().getString(R.string.kDISCLAIMER_INITIAL_VALUE);
                String kFOOTERLEFTTITLE_INIT = getActivity().getResources().getString(R.string.kFOOTERTITLELEFT_INITIAL_VALUE);
                String kFOOTERCENTERTITLE_INIT = getActivity().getResources().getString(R.string.kFOOTERTITLECENTER_INITIAL_VALUE);
                String kFOOTERRIGHTTITLE_INIT = getActivity().getResources().getString(R.string.kFOOTERTITLERIGHT_INITIAL_VALUE);
                String kFOOTERLEFTBODY_INIT = getActivity().getResources().getString(R.string.kFOOTERBODYLEFT_INITIAL_VALUE);
                String kFOOTERCENTERBODY_INIT = getActivity().getResources().getString(R.string.kFOOTERBODYCENTER_INITIAL_VALUE);
                String kFOOTERRIGHTBODY_INIT = getActivity().getResources().getString(R.string.kFOOTERBODYRIGHT_INITIAL_VALUE);
                String kLINKURLALT_INIT = getActivity().getResources().getString(R.string.kLINKURLALT_INITIAL_VALUE);
                String kDISCLAIMERALT_INIT = getActivity().getResources().getString(R.string.kDISCLAIMERALT_INITIAL_VALUE);
                String kFOMOALT_INIT = getActivity().getResources().getString(R.string.kFOMOALT_INITIAL_VALUE);

                // These _DEFAULT resources are used as preference key names, not as shown text, so
                // editing one of these resources changes which stored entry is read.
                String kTITLE_DEFAULT = getActivity().getResources().getString(R.string.kTITLE_DEFAULT);
                String kSUBTITLE_DEFAULT = getActivity().getResources().getString(R.string.kSUBTITLE_DEFAULT);
                String kBODY_DEFAULT = getActivity().getResources().getString(R.string.kBODY_DEFAULT);
                String kEMAIL_DEFAULT = getActivity().getResources().getString(R.string.kEMAIL_DEFAULT);
                String kFOMO_DEFAULT = getActivity().getResources().getString(R.string.kFOMO_DEFAULT);
                String kFOMOBUTTON_DEFAULT = getActivity().getResources().getString(R.string.kFOMOBUTTON_DEFAULT);
                String kDISCLAIMER_DEFAULT = getActivity().getResources().getString(R.string.kDISCLAIMER_DEFAULT);
                String kFOOTERLEFTTITLE_DEFAULT = getActivity().getResources().getString(R.string.kFOOTERLEFTTITLE_DEFAULT);
                String kFOOTERCENTERTITLE_DEFAULT = getActivity().getResources().getString(R.string.kFOOTERCENTERTITLE_DEFAULT);
                String kFOOTERRIGHTTITLE_DEFAULT = getActivity().getResources().getString(R.string.kFOOTERRIGHTTITLE_DEFAULT);
                String kFOOTERLEFTBODY_DEFAULT = getActivity().getResources().getString(R.string.kFOOTERLEFTBODY_DEFAULT);
                String kFOOTERCENTERBODY_DEFAULT = getActivity().getResources().getString(R.string.kFOOTERCENTERBODY_DEFAULT);
                String kFOOTERRIGHTBODY_DEFAULT = getActivity().getResources().getString(R.string.kFOOTERRIGHTBODY_DEFAULT);
                String kLINKURL_DEFAULT = getActivity().getResources().getString(R.string.kLINKURL_DEFAULT);
                String kLINKURLALT_DEFAULT = getActivity().getResources().getString(R.string.kLINKURLALT_DEFAULT);
                String kDISCLAIMERALT_DEFAULT = getActivity().getResources().getString(R.string.kDISCLAIMERALT_DEFAULT);
                String kFOMOALT_DEFAULT = getActivity().getResources().getString(R.string.kFOMOALT_DEFAULT);

                // The title has one extra condition: a stored title equal to the fixed string
                // here, in any capitalisation, is ignored and the layout title stays.
                if(prefs.contains(kTITLE_DEFAULT) && (!(prefs.getString(kTITLE_DEFAULT, "").equalsIgnoreCase("Acme Lights Inc"))))
                    titleTV.setText(prefs.getString(kTITLE_DEFAULT, kTITLE_INIT));
                // Every other text follows one rule: if the key is present, the stored value is
                // shown, even when it is an empty string.
                if(prefs.contains(kSUBTITLE_DEFAULT))
                    subtitleTV.setText(prefs.getString(kSUBTITLE_DEFAULT, kSUBTITLE_INIT));
                if(prefs.contains(kBODY_DEFAULT))
                    bodyTV.setText(prefs.getString(kBODY_DEFAULT, kBODY_INIT));
                if(prefs.contains(kEMAIL_DEFAULT))
                    emailButton.setText(prefs.getString(kEMAIL_DEFAULT, kEMAIL_INIT));
                if(prefs.contains(kFOMO_DEFAULT))
                    fomoTV.setText(prefs.getString(kFOMO_DEFAULT,kFOMO_INIT));
                if(prefs.contains(kFOMOBUTTON_DEFAULT))
                    fomoButton.setText(prefs.getString(kFOMOBUTTON_DEFAULT,kFOMOBUTTON_INIT));
                if(prefs.contains(kDISCLAIMER_DEFAULT))
                    disclaimerTV.setText(prefs.getString(kDISCLAIMER_DEFAULT,kDISCLAIMER_INIT));

                if(prefs.contains(kFOOTERLEFTTITLE_DEFAULT))
                    footerTitleLeftTV.setText(prefs.getString(kFOOTERLEFTTITLE_DEFAULT,kFOOTERLEFTTITLE_INIT));
                if(prefs.contains(kFOOTERCENTERTITLE_DEFAULT))
                    footerTitleCenterTV.setText(prefs.getString(kFOOTERCENTERTITLE_DEFAULT,kFOOTERCENTERTITLE_INIT));
                if(prefs.contains(kFOOTERRIGHTTITLE_DEFAULT))
                    footerTitleRightTV.setText(prefs.getString(kFOOTERRIGHTTITLE_DEFAULT,kFOOTERRIGHTTITLE_INIT));

                if(prefs.contains(kFOOTERLEFTBODY_DEFAULT))
                    footerBodyLeftTV.setText(prefs.getString(kFOOTERLEFTBODY_DEFAULT,kFOOTERLEFTBODY_INIT));
                if(prefs.contains(kFOOTERCENTERBODY_DEFAULT))
                    footerBodyCenterTV.setText(prefs.getString(kFOOTERCENTERBODY_DEFAULT,kFOOTERCENTERBODY_INIT));
                if(prefs.contains(kFOOTERRIGHTBODY_DEFAULT))
                    footerBodyRightTV.setText(prefs.getString(kFOOTERRIGHTBODY_DEFAULT,kFOOTERRIGHTBODY_INIT));

                // The stored link replaces the resource URL only when its key exists. fomoURL must
                // be final by this point, because the listener below captures a copy of it.
                if(prefs.contains(kLINKURL_DEFAULT))
                    fomoURL = prefs.getString(kLINKURL_DEFAULT, fomoURL);
            }

            // Email button click listener
            emailButton.setOnClickListener(new View.OnClickListener() {

                // The recipient is read from the button at click time, so it is the stored email
                // whenever the preference replaced the button text.
                public void onClick(View v)
                {
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    // EXTRA_EMAIL expects an array of recipient addresses; here it holds exactly
                    // one.
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailButton.getText().toString() });
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
                    // Wrapping the intent in a chooser lets the user pick the mail app on every
                    // click instead of using a remembered default.
                    getActivity().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                }

            });

            // fomoURL is reassigned above, so the anonymous listener needs this final copy to
            // capture it.
            final String url = fomoURL;

            // FOMO button click listener
            fomoButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // Uri.parse does not validate the string; the text is handed as it is to
                    // whichever app handles the view action.
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }

            });

        }

        // Returned whether or not the attached-only block ran.
        return v;
    }
}
