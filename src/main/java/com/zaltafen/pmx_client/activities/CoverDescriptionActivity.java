/*
 * Dialog-style activity that reads a cover description from its launch intent and shows it in a
 * CoverDescriptionFragment.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.CoverDescriptionFragment;

public class CoverDescriptionActivity extends BaseDialogActivity {
	public static final String INTENT_EXTRA_DESCRIPTION = "intent_extra_cover_description";
	private String mDescription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null when the caller omitted the extra; it is passed to the fragment unchanged.
		mDescription = getIntent().getStringExtra(INTENT_EXTRA_DESCRIPTION);
		replaceFragment();
	}

	private void replaceFragment() {
		replaceFragment(new CoverDescriptionFragment(mDescription));
	}
}
