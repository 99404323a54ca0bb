/*
 * Inflates a layout and sets its text view to the description handed to the constructor. The text
 * is held only in a field, so it is shown only by an instance created with that constructor.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;

/**
 * Shows the description text of a cover in the cover description dialog.
 */
public class CoverDescriptionFragment extends BaseFragment {

    /**
     * Stays null for an instance made through the empty constructor.
     */
    private String mDescription;

    /**
     * The system recreates fragments through this empty constructor; such an instance shows no
     * text.
     */
    public CoverDescriptionFragment() {
    }

    public CoverDescriptionFragment(String description) {
        mDescription = description;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cover_description_fragment, container, false);
        TextView descriptionText = (TextView) view.findViewById(R.id.cover_description_text);
        // A null description leaves the text view empty.
        descriptionText.setText(mDescription);
        return view;
    }
}
