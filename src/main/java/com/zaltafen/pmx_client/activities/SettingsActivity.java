/*
 * Dialog-style activity whose only content is a SettingsFragment placed when it is created.
 */
package com.zaltafen.pmx_client.activities;

import android.os.Bundle;

import com.zaltafen.pmx_client.activities.base.BaseDialogActivity;
import com.zaltafen.pmx_client.fragments.SettingsFragment;

public class SettingsActivity extends BaseDialogActivity {
	private SettingsFragment mSettingsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSettingsFragment = new SettingsFragment();
		replaceFragment(mSettingsFragment);
	}
}
