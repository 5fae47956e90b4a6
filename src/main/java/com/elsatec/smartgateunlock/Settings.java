package com.elsatec.smartgateunlock;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;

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
        ((android.widget.TextView) findViewById(R.id.toolbar_title)).setText("Settings");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        sharedPref = new SharedPref(this);

        SwitchCompat autoUnlock = findViewById(R.id.idAutoUnlock);
        autoUnlock.setChecked(sharedPref.readValue("autoUnlock", "0").equals("1"));
        autoUnlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPref.writeValue("autoUnlock", isChecked ? "1" : "0");
            }
        });

        SwitchCompat hapticMode = findViewById(R.id.idHapticMode);
        hapticMode.setChecked(sharedPref.readValue("isHapticMode", "false").equals("true"));
        hapticMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPref.writeValue("isHapticMode", String.valueOf(isChecked));
            }
        });

        SwitchCompat autoDisconnect = findViewById(R.id.idAutoDisconnect);
        autoDisconnect.setChecked(sharedPref.readValue("autoDisconnect", false));
        autoDisconnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPref.writeValue("autoDisconnect", isChecked);
            }
        });

        SwitchCompat connectLast = findViewById(R.id.idConnectLast);
        connectLast.setChecked(sharedPref.readValue("DefaultConnectLast", true));
        connectLast.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPref.writeValue("DefaultConnectLast", isChecked);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();    // close this activity and return to preview activity
        }
        return super.onOptionsItemSelected(item);
    }
}
