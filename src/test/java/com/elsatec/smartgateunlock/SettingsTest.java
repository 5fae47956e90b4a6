/*
 * Robolectric tests that open Settings through the main screen's menu, click each switch, then
 * check both the SharedPref entry written and what the app does with it afterwards. The asserted
 * starting states (auto-unlock off, connect-last on) are the values a fresh run shows. The
 * auto-unlock and haptic tests go on to the effect in MainActivity. The last test reopens Settings
 * on its own to show that the switches are read back from storage.
 */
package com.elsatec.smartgateunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.widget.CompoundButton;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 12: each Settings switch shows the stored value and writes the one the app reads. */
public class SettingsTest extends AppTest {

    /**
     * Goes through the menu item rather than building Settings directly, so a broken menu link
     * fails these tests too.
     */
    private Settings openSettings(MainActivity main) {
        main.findViewById(R.id.menu_GotoSetting).performClick();
        return next(main, Settings.class);
    }

    @Test
    public void autoUnlockSwitchTurnsAutoUnlockOnAtTheNextStart() {
        Settings settings = openSettings(start());
        CompoundButton autoUnlock = settings.findViewById(R.id.idAutoUnlock);
        // Starts unchecked, so the single click below turns it on.
        assertFalse(autoUnlock.isChecked());
        autoUnlock.performClick();
        // Auto-unlock is stored as the string "1", not a boolean; with "0" as fallback, a missing
        // entry fails here.
        assertEquals("1", new SharedPref(app).readValue("autoUnlock", "0"));
        // The static flag is checked only after a fresh start, the point at which the stored "1"
        // must have reached it.
        start();
        assertTrue(MainActivity.autoUnlock);
    }

    @Test
    public void hapticSwitchMakesTheUnlockTapVibrate() {
        MainActivity main = start();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Baseline: with haptic mode off the same tap must not vibrate, so the later vibration can
        // only come from the switch.
        main.findViewById(R.id.Unlock).performClick();
        assertFalse(shadowOf(vibrator).isVibrating());

        // Only the switch is clicked in Settings. The unlock tap below goes to the same,
        // unrestarted main screen, so the setting must take effect without a new start.
        openSettings(main).<CompoundButton>findViewById(R.id.idHapticMode).performClick();
        // Stored as the string "true", unlike the booleans of the other two switches.
        assertEquals("true", new SharedPref(app).readValue("isHapticMode", "false"));
        main.findViewById(R.id.Unlock).performClick();
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void autoDisconnectAndConnectLastSwitchesWriteBooleansAndShowThemAsStored() {
        Settings settings = openSettings(start());
        CompoundButton autoDisconnect = settings.findViewById(R.id.idAutoDisconnect);
        CompoundButton connectLast = settings.findViewById(R.id.idConnectLast);
        assertFalse(autoDisconnect.isChecked());
        // The two switches start on opposite sides and each flips once, so swapped keys or swapped
        // views would show up in the checks below.
        assertTrue(connectLast.isChecked());
        autoDisconnect.performClick();
        connectLast.performClick();
        SharedPref sharedPref = new SharedPref(app);
        assertTrue(sharedPref.readValue("autoDisconnect", false));
        assertFalse(sharedPref.readValue("DefaultConnectLast", true));

        // A fresh Settings, not reached through the menu, must show the stored values rather than
        // state left in the earlier instance's views.
        Settings again = Robolectric.buildActivity(Settings.class).setup().get();
        assertTrue(again.<CompoundButton>findViewById(R.id.idAutoDisconnect).isChecked());
        assertFalse(again.<CompoundButton>findViewById(R.id.idConnectLast).isChecked());
    }
}
