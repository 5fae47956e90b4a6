/*
 * Shows four switches, each set from its stored value, and writes each toggle back through
 * SharedPref. Two settings are kept as strings and two as booleans, so each is read and written
 * with the matching overload under the same key. The toolbar's home button closes the screen.
 */
package com.elsatec.smartgateunlock;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

/*
This class is used for the app's settings, each stored as the other screens read it:
>autoUnlock as "1" or "0"
>isHapticMode as "true" or "false"
>autoDisconnect and DefaultConnectLast as booleans
 */
public class Settings extends AppCompatActivity {

    private SharedPref sharedPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.ThemeColor_2));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.ThemeColor_2));
        Toolbar toolbar = findViewById(R.id.Toolbar_Top);
        ((TextView) findViewById(R.id.toolbar_title)).setText("Settings");
        // getSupportActionBar returns non-null only after setSupportActionBar, and the built-in
        // title is hidden because the toolbar's own TextView carries "Settings".
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        sharedPref = new SharedPref(this);

        // Defaults when nothing is stored yet: auto unlock off, haptic mode off, auto disconnect
        // off, and connect-to-last on.
        bindSwitch(R.id.idAutoUnlock, sharedPref.readValue("autoUnlock", "0").equals("1"),
                (button, isChecked) -> sharedPref.writeValue("autoUnlock", isChecked ? "1" : "0"));
        bindSwitch(R.id.idHapticMode, sharedPref.readValue("isHapticMode", "false").equals("true"),
                (button, isChecked) -> sharedPref.writeValue("isHapticMode", String.valueOf(isChecked)));
        bindSwitch(R.id.idAutoDisconnect, sharedPref.readValue("autoDisconnect", false),
                (button, isChecked) -> sharedPref.writeValue("autoDisconnect", isChecked));
        bindSwitch(R.id.idConnectLast, sharedPref.readValue("DefaultConnectLast", true),
                (button, isChecked) -> sharedPref.writeValue("DefaultConnectLast", isChecked));
    }

    // Shows the stored value, then writes each change.
    private void bindSwitch(int id, boolean stored, CompoundButton.OnCheckedChangeListener write) {
        SwitchCompat settingSwitch = findViewById(id);
        // The stored value is set before the listener is attached, so showing it does not write it
        // back.
        settingSwitch.setChecked(stored);
        settingSwitch.setOnCheckedChangeListener(write);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();    // close this activity and return to preview activity
        }
        // The home item still reaches the superclass after finish(); every other item goes only
        // there.
        return super.onOptionsItemSelected(item);
    }
}
