/*
 * Base class for the Robolectric scenarios. Before each test it prepares the phone and a board
 * with a known name and address. Its helpers then start the launcher activity, scan, connect and
 * open the control screen the way a user would. Time moves only when idle advances the main
 * looper, so each step idles for the delays the app uses.
 */
package com.st.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.st.bluetooth.Constant.BluetoothLeService;
import com.st.bluetooth.View.LightActivity;
import com.st.bluetooth.View.MainActivity;
import com.st.bluetooth.host.Phone;
import com.st.bluetooth.host.SmartPlugBoard;
import com.st.smartplug.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The app as a user runs it: the phone's stand-in turned on, one board in range, the launcher
 * activity started, then the user's steps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppRun {
    protected Application application;
    protected BluetoothLeService service;
    protected SmartPlugBoard board;
    protected MainActivity main;
    protected ActivityController<LightActivity> controlScreen;

    @Before
    public void turnOnPhone() {
        application = RuntimeEnvironment.getApplication();
        service = Phone.prepare().getService();
        board = new SmartPlugBoard(Phone.adapter(), Phone.BOARD_NAME, Phone.BOARD_ADDRESS);
    }

    protected MainActivity start() throws Exception {
        main = (MainActivity) Phone.launch();
        return main;
    }

    protected static void idle(int seconds) {
        // Runs every main-looper task due within the given seconds, delayed ones included; idle(0)
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Starts the app with the board in range and taps Scan. */
    protected void scan() throws Exception {
        // The board must be in range before Scan is tapped, or the scan finds nothing.
        board.putInRange();
        start();
        main.findViewById(R.id.btnScan).performClick();
        idle(0);
    }

    protected RecyclerView deviceList() {
        RecyclerView list = main.findViewById(R.id.recyclerItems);
        // A RecyclerView creates its rows only during layout, so without this getChildAt returns
        // null; 720 px is the configured 360 dp width at xhdpi's density of 2.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1000);
        return list;
    }

    protected String rowText(int row, int id) {
        return ((TextView) deviceList().getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Taps Connect on a row and waits for the connect attempt (3 s). */
    protected void connect(int row) {
        deviceList().getChildAt(row).findViewById(R.id.btn_connect).performClick();
        idle(3);
    }

    /** Scans, connects to the board and opens the control screen as the app starts it. */
    protected LightActivity openControlScreen() throws Exception {
        scan();
        connect(0);
        idle(2);
        // Robolectric records started activities instead of launching them, so the Intent the app
        // sent is built into a LightActivity that setup takes through create, start and resume.
        Intent next = shadowOf(application).getNextStartedActivity();
        controlScreen = Robolectric.buildActivity(LightActivity.class, next).setup();
        return controlScreen.get();
    }
}
