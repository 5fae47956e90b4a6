package com.elsatec.smartgateunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import gatelock.GateLock;

/** A phone with the permissions granted; each test starts the app as a new process would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String LOCK = "00:11:22:33:44:55", OTHER_LOCK = "66:77:88:99:AA:BB";

    Application app;
    ActivityController<MainActivity> mainScreen;

    @Before
    public void newProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        BluetoothModel.instance = new BluetoothModel();
        MainActivity.isAUTOUNLOCK = false;
    }

    /** Lets the lock's last answers reach this test's app, not the next test's. */
    @After
    public void quiet() {
        settle();
    }

    GateLock lockInRange(String address, int rssi, int services, String regularKey) {
        BluetoothAdapter.getDefaultAdapter().enable();
        GateLock lock = new GateLock(app.getString(R.string.DeviceName), address, rssi, services, regularKey, "1234");
        lock.putInRange();
        return lock;
    }

    /** Starts the app with Bluetooth on and lets its first scan run to the end. */
    MainActivity start() {
        BluetoothAdapter.getDefaultAdapter().enable();
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        idleFor(3000);
        return mainScreen.get();
    }

    MainActivity startConnected() {
        MainActivity main = start();
        waitUntil(() -> MainActivity.connectedWith != null && "Connected".equals(text(main, R.id.idSguStatusText)));
        // A user taps later than the firmware and serial number reads that follow the connection.
        settle();
        idleFor(2000);
        settle();
        return main;
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper for a moment of real time, while the lock answers. */
    static void settle() {
        long end = System.currentTimeMillis() + 300;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** Runs the main looper until the condition holds, while the lock answers on its own thread. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the app's latest tip dialog, or null. */
    static String tip() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            TextView message = shown.get(i).findViewById(R.id.loading_text);
            if (message != null) {
                return message.getText().toString();
            }
        }
        return null;
    }

    static void waitForTip(String message) {
        waitUntil(() -> message.equals(tip()));
    }

    /** Types into the latest key prompt and taps one of its buttons. */
    static AlertDialog answer(int button, int field, String typed) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(field)).setText(typed);
        prompt.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return prompt;
    }

    static AlertDialog keyPrompt(String typed) {
        return answer(R.id.btn_c_done, R.id.input_key, typed);
    }

    /** A tap: the release reaches only a view that took the press, as a clickable one does. */
    static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        if (view.isClickable()) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen that the activity started last, started in its turn. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
