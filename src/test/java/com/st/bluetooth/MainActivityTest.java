/*
 * Drives the app's main screen under Robolectric through its launch checks, scanning, connecting
 * and losing a connection, using the host package's Phone and SmartPlugBoard. Each test first sets
 * the phone state it needs, such as Bluetooth support or state, the GPS provider or the stored
 * device list. It then calls start() or scan() and acts on views or menu items, letting queued
 * work run with idle. Last, it reads back alert dialogs, toasts, started intents, the stored
 * preferences and the service's last-connected record. The two helpers here add a scan result for
 * a device that never connects and read the stored device map.
 */
package com.st.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;

import com.st.bluetooth.Presenter.BLPresenter;
import com.st.bluetooth.View.About;
import com.st.bluetooth.View.LightActivity;
import com.st.bluetooth.View.MainActivity;
import com.st.bluetooth.host.Phone;
import com.st.bluetooth.host.SmartPlugBoard;
import com.st.smartplug.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

public class MainActivityTest extends AppRun {
    /**
     * Differs from the board's address 02:80:E1:00:34:12 that the tests expect in rows, so
     * advertise() makes a second remote device, one that has no GATT connection interceptor.
     */
    private static final String OTHER_ADDRESS = "02:80:E1:00:99:01";

    /**
     * Gives null when no alert dialog has been shown since the last ShadowAlertDialog.reset;
     * startShowsTheMainScreen relies on that to prove no warning appeared.
     */
    private static String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }

    /** A device the scan reports that is no board: it never accepts a connection. */
    private static void advertise(String name, int nameType) {
        BluetoothAdapter adapter = Phone.adapter();
        shadowOf(adapter.getRemoteDevice(OTHER_ADDRESS)).setName(name);
        // Unlike SmartPlugBoard.putInRange, this result is not added to the scanner; it only
        // reaches the callbacks registered now, so a scan started afterwards never sees it.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(OTHER_ADDRESS), ScanRecord.parseFromBytes(SmartPlugBoard.advertisingData(name, nameType)), -60, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle(0);
    }

    /**
     * Holds the stored map from address to device type as a JSON object string; it is null when
     * nothing was saved.
     */
    private String storedDevices() {
        return application.getSharedPreferences("MySharePref", Context.MODE_PRIVATE).getString("DeviceList", null);
    }

    @Test
    public void startShowsTheMainScreen() throws Exception {
        start();
        assertEquals("Smart Plug", main.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnScan).getVisibility());
        assertNull(latestDialogTitle());
        assertFalse(main.isFinishing());
    }

    @Test
    public void phoneWithoutBluetoothIsToldSo() throws Exception {
        // Must be set before start(), because the support check is asserted right after launch.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        assertEquals("Bluetooth is not supported on device", toast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void bluetoothOffAtStartOrLaterShowsTheWarning() throws Exception {
        shadowOf(Phone.adapter()).setEnabled(false);
        start();
        assertEquals("Bluetooth is off", latestDialogTitle());

        // Clears the recorded dialogs, so the next assertion proves the broadcast itself raised a
        // new warning.
        ShadowAlertDialog.reset();
        // The warning must come from the app's handling of this STATE_OFF broadcast; idle(0) lets
        // the delivery run before the check.
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle(0);
        assertEquals("Bluetooth is off", latestDialogTitle());
    }

    @Test
    public void locationOffShowsTheGpsAlert() throws Exception {
        LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        assertEquals("Location is off", latestDialogTitle());
    }

    @Test
    public void menuAboutOpensTheAboutScreen() throws Exception {
        start();
        shadowOf(main).clickMenuItem(R.id.action_about);
        // getNextStartedActivity takes the oldest intent started and not yet read, here the one
        // from the About menu item.
        assertEquals(About.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scanListsTheBoardAndConnectOpensTheControlScreen() throws Exception {
        scan();
        assertEquals(1, deviceList().getAdapter().getItemCount());
        assertEquals("STEVAL-BLUEPLUG1", rowText(0, R.id.device_name));
        assertEquals("02:80:E1:00:34:12", rowText(0, R.id.device_address));

        connect(0);
        assertEquals("Connecting...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // A board not yet stored is saved under its address with the type bulb. The toast below
        // joins address and name with four spaces.
        assertEquals("{\"02:80:E1:00:34:12\":\"bulb\"}", storedDevices());
        assertEquals("02:80:E1:00:34:12    STEVAL-BLUEPLUG1", toast());
        assertEquals("02:80:E1:00:34:12", service.getLastConnectedDevice("ADDRESS"));
        assertEquals("STEVAL-BLUEPLUG1", service.getLastConnectedDevice("NAME"));
        // The board answers a connection through a post to the main looper, so "Service Supported
        // !" and the LightActivity start only appear after idle has run the queued work.
        idle(2);
        assertEquals("Service Supported !", toast());
        Intent next = shadowOf(application).getNextStartedActivity();
        assertEquals(LightActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("bulb", next.getStringExtra("DeviceType"));
        assertTrue(next.getBooleanExtra("IsDeviceNew", false));
    }

    @Test
    public void aBoardStillListedAfterTheScanIsStoppedCanBeConnected() throws Exception {
        scan();
        // The row's button is fetched while the scan still runs, so the click goes to the row as
        // it was listed.
        View connectButton = deviceList().getChildAt(0).findViewById(R.id.btn_connect);
        // blPresenter is private in MainActivity and is reached by reflection, so renaming that
        // field breaks this test.
        Field presenter = MainActivity.class.getDeclaredField("blPresenter");
        presenter.setAccessible(true);
        ((BLPresenter) presenter.get(main)).scanLeDevice(false);
        connectButton.performClick();
        idle(3);
        assertEquals("02:80:E1:00:34:12    STEVAL-BLUEPLUG1", toast());
    }

    @Test
    public void menuRefreshScansAndShowsTheList() throws Exception {
        // Put in range before launch, so the board is already among the scanner's results when the
        // refresh item starts a scan.
        board.putInRange();
        start();
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        idle(0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.recyclerItems).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.prg_bar).getVisibility());
        assertEquals("STEVAL-BLUEPLUG1", rowText(0, R.id.device_name));
    }

    @Test
    public void scanListsOnlySupportedBoardsEachOnce() throws Exception {
        scan();
        // After scan(), putInRange hands each result straight to the running scan's callbacks, so
        // these devices reach the list with no new scan.
        board.putInRange();
        new SmartPlugBoard(Phone.adapter(), "STEVAL-RFPLUG01", "02:80:E1:00:34:13").putInRange();
        new SmartPlugBoard(Phone.adapter(), "Headphones", "02:80:E1:00:34:14").putInRange();
        // The list must stay at two rows. The board's second advertisement, the Headphones device
        // and a device at another address that sends the board's name as a shortened local name
        // (AD type 0x08) all add nothing.
        advertise("STEVAL-BLUEPLUG1", 0x08);
        assertEquals(2, deviceList().getAdapter().getItemCount());
        assertEquals("STEVAL-BLUEPLUG1", rowText(0, R.id.device_name));
        assertEquals("STEVAL-RFPLUG01", rowText(1, R.id.device_name));
    }

    @Test
    public void scanWithNoBoardShowsTheNoDeviceCard() throws Exception {
        // Only an unsupported name is in range, so the list stays empty and card_view shows
        // instead.
        new SmartPlugBoard(Phone.adapter(), "Headphones", "02:80:E1:00:34:14").putInRange();
        start();
        main.findViewById(R.id.btnScan).performClick();
        idle(0);
        assertEquals(0, deviceList().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.card_view).getVisibility());
    }

    @Test
    public void aKnownBoardOpensWithItsStoredType() throws Exception {
        // commit() writes synchronously, so the stored type is in place before scan and connect
        // read it.
        application.getSharedPreferences("MySharePref", Context.MODE_PRIVATE).edit()
                .putString("DeviceList", "{\"02:80:E1:00:34:12\":\"fan\"}").commit();
        scan();
        connect(0);
        idle(2);
        Intent next = shadowOf(application).getNextStartedActivity();
        assertEquals("fan", next.getStringExtra("DeviceType"));
        assertFalse(next.getBooleanExtra("IsDeviceNew", true));
        // A known board keeps its stored type; connecting does not overwrite it with bulb.
        assertEquals("{\"02:80:E1:00:34:12\":\"fan\"}", storedDevices());
    }

    @Test
    public void aDeviceThatDoesNotAnswerCannotBeConnected() throws Exception {
        start();
        main.findViewById(R.id.btnScan).performClick();
        // A supported name as a complete local name (0x09) gets the device listed, but with no
        // interceptor it never answers the connection.
        advertise("STEVAL-RFPLUG01", 0x09);
        connect(0);
        // Needs a longer idle than a successful connect before the failure toast appears; no
        // activity may have been started.
        idle(7);
        assertEquals("Can't connect to this device", toast());
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void aDroppedConnectionIsReportedOnTheMainScreen() throws Exception {
        scan();
        connect(0);
        // The board's shadow GATT reports the disconnection through BoardSide to the app's
        // callback; the service then clears the last address and name to empty strings.
        board.dropConnection();
        idle(0);
        assertEquals("Device disconnected.", toast());
        assertEquals("", service.getLastConnectedDevice("ADDRESS"));
        assertEquals("", service.getLastConnectedDevice("NAME"));
    }
}
