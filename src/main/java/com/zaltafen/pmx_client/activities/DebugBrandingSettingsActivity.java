/*
 * Builds one switch for each key in a string-array resource, each showing the flag's current value
 * from Branding. All switches share this activity as listener, and the key stored as each switch's
 * tag tells the listener which flag to write. Any toggle writes straight to Branding and marks the
 * result as RESULT_OK.
 */
package com.zaltafen.pmx_client.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.utils.Branding;

/**
 * Debug screen with a switch per boolean branding flag. A toggle overrides the flag at once and
 * sets RESULT_OK, so the kiosk restarts with the new branding.
 */
public class DebugBrandingSettingsActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_branding_settings);
        initSwitches((LinearLayout) findViewById(R.id.debug_branding_container));
    }

    private void initSwitches(LinearLayout container) {
        // The resource array alone decides which flags appear; a key that is not listed there gets
        // no switch.
        for (String key : getResources().getStringArray(R.array.debug_branding_keys)) {
            Switch flagSwitch = new Switch(this);
            flagSwitch.setText(key);
            flagSwitch.setTag(key);
            // The current value is set before the listener is attached, so filling in the initial
            // state neither writes the flag back nor sets a result.
            flagSwitch.setChecked(Branding.getBoolean(key));
            flagSwitch.setOnCheckedChangeListener(this);
            container.addView(flagSwitch);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        Branding.setBoolean((String) compoundButton.getTag(), isChecked);
        // Stays RESULT_OK even if a flag is toggled back to its old value; without any toggle the
        // result keeps its default.
        setResult(RESULT_OK);
    }
}
