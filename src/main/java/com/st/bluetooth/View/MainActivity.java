/*
 * Runs the device screen: it binds the Bluetooth LE service, lets the user scan through
 * BLPresenter, lists the results with DeviceListAdapter and connects to the chosen device. The
 * presenter returns scan results through updateDeviceList. A row's connect button calls
 * connectDevice, which asks the presenter to connect through the bound service. The service's GATT
 * broadcasts, received only between onResume and onPause, report the outcome: a connection opens
 * LightActivity after DELAY, and a ten-second timer reports failure if no connection arrived.
 * isConnected and the shared progress dialog tie these two timed paths together.
 */
package com.st.bluetooth.View;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;
import com.st.bluetooth.Constant.BluetoothLeService;
import com.st.bluetooth.Constant.Utils.SharedFunctions;
import com.st.bluetooth.Model.DeviceItem;
import com.st.bluetooth.Presenter.BLPresenter;
import com.st.bluetooth.Presenter.Interfaces.ViewInterface;
import com.st.bluetooth.View.Adapter.DeviceListAdapter;
import com.st.smartplug.R;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements ViewInterface {

    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Taken from the presenter in initUI and read by the Bluetooth state receiver to check whether
     * the radio was turned off.
     */
    private BluetoothAdapter bluetoothAdapter;
    private RecyclerView recyclerView;
    private ArrayList<DeviceItem> deviceItemsList = new ArrayList<>();
    private Button button;
    private CardView noDevice;
    private DeviceListAdapter adapter;
    private static final String AUTHORIZATION_STRING = "auth_req:TD&E";
    /**
     * Null until onServiceConnected runs, because binding completes asynchronously.
     */
    private BluetoothLeService bluetoothLeService;
    /**
     * Set by the GATT connected broadcast and cleared at the start of each connectDevice call. The
     * connect timeout reads it.
     */
    private boolean isConnected = false;
    private ProgressBar progressBar;
    private BluetoothGattService gattService;
    private BluetoothGattCharacteristic gattCharac;
    /**
     * Created lazily and reused across connection attempts. Both delayed runnables dismiss it.
     */
    private ProgressDialog nDialog;
    private BLPresenter blPresenter;
    private static int DELAY = 2000;    // TIMER DELAY FOR DEVICE CONNECTING
    private boolean isNewDevice = true;

    // code to manage Service lifecycle.
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to the service's LocalBinder, so this works only for an
            // in-process binding of BluetoothLeService.
            bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!bluetoothLeService.initialize()) {
                // Finish this if initialization fails
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {

                // Setting this before the delay lets the ten-second timer from connectDevice see
                // the connection even while the dialog is still showing.
                isConnected = true;

                // After a delay, enable notifications and open the light screen.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (nDialog != null) {
                            nDialog.dismiss();
                        }
                        // The notification is set on the address the service stored as its last
                        // connected device.
                        blPresenter.setNotification(bluetoothLeService, bluetoothLeService.getLastConnectedDevice("ADDRESS"));
                        startLightActivity();
                    }
                }, DELAY);

                Log.e("MUSK", "Device connected callback received");
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                if (nDialog != null) {
                    nDialog.dismiss();
                }
                // Both stored entries, keyed by NAME and ADDRESS, are set to empty strings so the
                // disconnected device stays recorded nowhere.
                bluetoothLeService.setLastConnectedDevice("", "NAME");
                bluetoothLeService.setLastConnectedDevice("", "ADDRESS");
                SharedFunctions.showToast(getViewContext(), "Device disconnected.");
                Log.e("MUSK", "Device disconnected callback received in mainactivity");
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                Log.e("MUSK", "Data is available.");
            } else if (BluetoothLeService.ACTION_DATA_WRITE.equals(action)) {
                Log.e("musk", "data written");
            }

        }
    };
    private BroadcastReceiver broadcastReceiverBluetooth = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // ACTION_STATE_CHANGED fires on every transition, so the adapter's current state is
            // checked and only the off state raises the warning.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                    Log.e("Bluetooth popup", "broadcast");

                    SharedFunctions.warningBT(getViewActivity());
                }
            }
        }
    };

    private void startLightActivity() {
        Intent lightAct = new Intent(this, LightActivity.class);
        // The light screen receives the device type and whether the device is new, both read from
        // the presenter at launch time.
        lightAct.putExtra("DeviceType", blPresenter.getDevType());
        lightAct.putExtra("IsDeviceNew", blPresenter.getIsDeviceNew());
        startActivity(lightAct);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);

        // The presenter must be attached before initUI, which reads the Bluetooth adapter from it.
        // The scan button listener also needs initUI to have found the button first.
        startGattService();
        attachPresenter();
        initUI();
        onClickListener();
    }

    //bind bluetooth gatt service.
    private void startGattService() {

        Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if needed. The binding lasts until unbindService in
        // onDestroy.
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void initUI() {

        noDevice = findViewById(R.id.card_view);
        button = findViewById(R.id.btnScan);

        recyclerView = findViewById(R.id.recyclerItems);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        //get bluetooth adapter from presenter.
        bluetoothAdapter = blPresenter.getBtAdapter();

        //prgBar.
        progressBar = findViewById(R.id.prg_bar);
        final ActionBar actionBar = getSupportActionBar();
        // The title is wrapped in a font tag so the app name shows in white on the blue bar.
        actionBar.setTitle(Html.fromHtml("<font color=\"white\">" + getString(R.string.app_name) + "</font>"));
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#39a9dc")));
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onClickListener() {

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scan button is hidden and the progress bar shown until updateDeviceList
                // swaps in the results.
                button.setVisibility(View.GONE);
                blPresenter.scanLeDevice(true);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void updateDeviceList(ArrayList<DeviceItem> deviceItemList) {

        // Later calls only notify the adapter, which keeps the list given on the first call. New
        // results therefore show when the presenter refills that same list.
        deviceItemsList = deviceItemList;
        // The first call creates the adapter; every call shows the list in place of the progress bar.
        if (adapter == null) {
            adapter = new DeviceListAdapter(MainActivity.this, deviceItemsList);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // With zero results the no-device card is shown; with one or more it is hidden.
        if (adapter.getItemCount() == 0) {
            noDevice.setVisibility(View.VISIBLE);
        } else {
            noDevice.setVisibility(View.GONE);
        }
    }

    @Override
    public void attachPresenter() {
        blPresenter = new BLPresenter();
        blPresenter.onAttachPresenter(this);
    }

    @Override
    public Context getViewContext() {
        // The application context is returned, so toasts shown through it do not depend on this
        // activity staying alive.
        return getApplicationContext();
    }

    @Override
    public MainActivity getViewActivity() {
        return this;
    }

    @Override
    public void showBTUnsupported() {
        SharedFunctions.showToast(getApplicationContext(), "Bluetooth is not supported on device");
    }

    @Override
    public void onBluetooth(Intent enableBtIntent) {
        // The system dialog that enables Bluetooth is started with REQUEST_ENABLE_BT as its
        // request code.
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    @Override
    public void connectDevice(int position) {

        if (nDialog == null) {
            nDialog = new ProgressDialog(this);
        }

        nDialog.setMessage("Connecting...");
        nDialog.setTitle("");
        nDialog.setIndeterminate(false);
        // The dialog is not cancelable, so it stays until one of the two delayed runnables
        // dismisses it.
        nDialog.setCancelable(false);
        nDialog.show();

        // Each attempt starts unconnected, so the timeout below judges this attempt alone.
        isConnected = false;
        blPresenter.connectDevice(position, bluetoothLeService);

        // Worked case: if the connected broadcast arrives at 3 s, the dialog closes and
        // LightActivity starts at 5 s, and at 10 s this runnable finds isConnected true and shows
        // no toast. With no broadcast, the dialog closes at 10 s and the failure toast appears.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (nDialog != null) {
                    nDialog.dismiss();
                }
                if (!isConnected) {
                   SharedFunctions.showToast(getApplicationContext(), "Can't connect to this device");
                }
            }
        }, 10000);
    }

    @Override
    public void closeApp() {
        // finishAffinity closes this activity and those below it in the same task.
        finishAffinity();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with bindService in startGattService.
        unbindService(serviceConnection);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Receivers are unregistered here and registered in onResume, so broadcasts arriving while
        // the activity is paused are not handled. The calls must stay paired, since
        // unregisterReceiver throws for a receiver that is not registered.
        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(broadcastReceiverBluetooth);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(broadcastReceiver, makeGattUpdateIntentFilter());
        registerReceiver(broadcastReceiverBluetooth, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * broadcast receiver will fetch data in below actions of intent Filter.
     *
     * @return intentFilter
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_WRITE);
        return intentFilter;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Refresh hides the list and the scan button and starts a new scan; updateDeviceList
            // shows the list again.
            case R.id.action_refresh:
                progressBar.setVisibility(View.VISIBLE);
                button.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                blPresenter.scanLeDevice(true);
                break;
            case R.id.action_about:
                Intent about = new Intent(getApplication(), About.class);
                startActivity(about);

                break;
            default:
                // Items not handled here go to the superclass, and its answer is returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // On returning to this screen, for example back from LightActivity, the scan button is
        // shown and the list and no-device card are hidden.
        recyclerView.setVisibility(View.GONE);
        button.setVisibility(View.VISIBLE);
        noDevice.setVisibility(View.GONE);
    }
}
