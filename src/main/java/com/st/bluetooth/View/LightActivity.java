/*
 * Shows a control screen for one connected Bluetooth LE plug: it switches the load on or off, sets
 * a 0–10 level, and displays the electrical readings the plug reports. onCreate binds
 * BluetoothLeService, and once the binding arrives the last connected address is handed to
 * LightPresenter to subscribe for notifications. The power button and the circular seek bar fill a
 * two-byte command that sendData passes to the presenter. GATT broadcasts come back through
 * broadcastReceiver, which parses two frame layouts into the readouts and the on/off state, and
 * closes the screen on disconnection. The chosen appliance type picks the on and off images and is
 * saved per device address as a JSON map in shared preferences.
 */
package com.st.bluetooth.View;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.st.bluetooth.Constant.BluetoothLeService;
import com.st.bluetooth.Constant.CircularSeekBar;
import com.st.bluetooth.Presenter.Interfaces.LightViewInterface;
import com.st.bluetooth.Presenter.LightPresenter;
import com.st.smartplug.R;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Receivers registered without a handler, dialog listeners and the Runnable posted on a Handler
 * created in onReceive all run on the main thread, so every field below is read and written from
 * that one thread.
 */
public class LightActivity extends AppCompatActivity implements LightViewInterface {

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; disconnectDevice,
     * the type-saving handlers and the disconnect branch of broadcastReceiver call it directly and
     * so expect the binding to be live.
     */
    private  BluetoothLeService bluetoothLeService;
    private boolean isDeviceConnected = false;
    /**
     * Last known on/off state of the load, flipped by the power button and overwritten by the
     * status byte of every type-4 frame.
     */
    private boolean isPowerOn = false;
    /**
     * True while updateUI has put the on image in place; it stops updateUI(1) from setting the on
     * image again until updateUI(0) clears it.
     */
    private boolean isPowerButton = false;
    private ProgressDialog nDialog;
    private TextView percentage;
    /**
     * Level from 0 to 10 as returned by getIntensity; the seek bar and the percentage text show
     * ten times this value.
     */
    private int level_bulb = 0;
    private CircularSeekBar seekBar;
    private ImageView powerButton;
    private TextView current_text,activepower_text,activeenergy_text;
    private TextView reactiveenergy_text,reactivepower_text,apparentenergy_text;
    private TextView apparentpower_text,volt_text;
    /**
     * Readings parsed from type-3 frames; the floats below come from type-4 frames and hold
     * tenths, so they are divided by 10 for display.
     */
    private int current = 0,reactive_power = 0,active_power = 0,apparent_power = 0,voltage=0;
    private float reactive_energy = 0,active_energy = 0,apparent_energy = 0;
    private byte[] data;
    /**
     * Command sent by sendData: byte 0 is the power flag (1 on, 0 off) and byte 1 is the level
     * 0–10. It is allocated in initUI, before any listener can write to it.
     */
    private byte[] lampCommandBytes;
    private String BTLE_DeviceAddress;
    private Object BTLE_DeviceName;
    private static final int REQUEST_ENABLE_BT = 1;
    private BluetoothAdapter bluetoothAdapter;
    private LightPresenter lightPresenter;
    private Drawable resON, resOFF;
    /**
     * prevProgress is the last level sent from the seek bar or taken from a frame;
     * prevProgressOnCallback is the last level seen in a type-4 frame. Both stop repeated values
     * from redrawing or resending.
     */
    private int prevProgress = 0,prevProgressOnCallback=0;
    private int progressTest = 0;
    private String devType;
    private int imageResource,imageResource2;
    private String uri,uri2;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private HashMap<String,String> hashMap;
    /**
     * Defaults to true, so when the intent carries no extras the type selection dialog is shown.
     */
    private boolean isDeviceNew = true;
    /**
     * Appliance code set only by the options menu: 1 bulb, 2 fan, 3 others, 4 refrigerator, 5 AC,
     * 6 meter. Codes 1 to 3 use the level control and the seek bar styling in updateUI.
     */
    private int device = 1;
    /**
     * Milliseconds to wait before finishing when a disconnect follows Bluetooth being switched
     * off.
     */
    private static int DELAY = 2000;
    private static int DISCONNECTION_DELAY = 5000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light);
        // Binding is asynchronous, so bluetoothLeService is still null when the rest of onCreate
        // runs.
        startGattService();
        attachPresenter();
        //get the type of device and device is new or already in use.
        Bundle bundle = getIntent().getExtras();
        // Extras must be read before initUI, which branches on isDeviceNew and switches on
        // devType.
        if(bundle != null){
            devType = (String) bundle.get("DeviceType");
            isDeviceNew = (Boolean) bundle.get("IsDeviceNew");
        }

        // initUI finds the views and allocates the command bytes that the listeners attached next
        // depend on.
        initUI();
        setonClickListener();
    }

    private void startGattService() {
        Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the service instance arrives
        // later in serviceConnection.onServiceConnected.
        this.bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
            // super is not called, so Back never closes the screen by itself; the screen closes
            // when the disconnect broadcast arrives after the user confirms.
            showAlert();
    }

    /**
     * Show alert on back pressed.
     */
    private void showAlert(){
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Alert");
        builder1.setMessage("Do you want to disconnect the BLE device ?");
        builder1.setCancelable(true);
        builder1.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // One progress dialog is reused across confirmations and dismissed in
                        // onDestroy.
                        if(nDialog == null)
                            nDialog = new ProgressDialog(LightActivity.this);
                        nDialog.setMessage("Disconnecting...");
                        nDialog.setIndeterminate(false);
                        nDialog.setCancelable(false);
                        nDialog.show();
                        disconnectDevice();
                    }
                });

        builder1.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * disconnect the connected device.
     */
    private void disconnectDevice() {
        // The adapter comes from initUI. When it is null the stored name and address are cleared
        // and finish is requested, and the disconnect call below still runs.
        if (bluetoothAdapter == null) {
            isDeviceConnected = false;
            bluetoothLeService.setLastConnectedDevice("", "NAME");
            bluetoothLeService.setLastConnectedDevice("", "ADDRESS");
            Log.e("RENO", "Device disconnected as bluetooth turned off.");
            finish();
        }
        // The GATT_DISCONNECTED broadcast that follows this call is what finishes the activity,
        // through broadcastReceiver.
        bluetoothLeService.disconnect();
    }

    @Override
    protected void onPause() {
        // Both receivers are registered in onResume and removed here, so GATT updates and
        // Bluetooth state changes are handled only while the activity is in the foreground.
        this.unregisterReceiver(broadcastReceiver);
        this.unregisterReceiver(this.mReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The filter built by makeGattUpdateIntentFilter limits this receiver to the four service
        // actions it lists.
        registerReceiver(broadcastReceiver, makeGattUpdateIntentFilter());
        this.registerReceiver(this.mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Watches the adapter state. Only STATE_OFF changes any field: it sets is_ble_off so that the
     * disconnect which follows waits DELAY before finishing. The other states only log or toast.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is returned when the extra is missing, and it matches none of the cases
                // below.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Toast.makeText(LightActivity.this,"Bluetooth is turned off. ",Toast.LENGTH_SHORT).show();
                        is_ble_off=true;
                        Log.e("lumo","ble offff");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.e("lumo","Bluetooth is turning off.");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.e("lumo","Bluetooth is turned on.");
                        Toast.makeText(LightActivity.this,"ON",Toast.LENGTH_SHORT).show();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.e("lumo","Bluetooth is turning on.");
                        break;
                }
            }
        }
    };

    @Override
    public void attachPresenter() {
        // The presenter is created before initUI and keeps this activity as its view, so sendData
        // and setNotification can reach it.
        lightPresenter = new LightPresenter();
        lightPresenter.onAttachPresenter(this);
    }

    @Override
    public void setonClickListener() {
        powerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Codes 1 to 3 send the level from the seek bar; the other codes send a fixed
                // level on power-on.
                if(device == 1 || device == 2 || device == 3) {
                    int progress = seekBar.getProgress();
                    // The level comes from the bar position, e.g. progress 73 gives level 8.
                    level_bulb = getIntensity(progress);
                    lampCommandBytes[1] = (byte) level_bulb;
                    if (!isPowerOn) {
                        isPowerOn = true;
                        updateUI(1);
                        // Turning on with the bar at zero forces full level 10 and moves the bar
                        // to 100, so the load never switches on at level 0.
                        if(level_bulb==0)
                        {
                            level_bulb=10;
                            lampCommandBytes[1] = (byte) level_bulb;
                            seekBar.setProgress(100);
                        }
                        Log.e("lumo1", "power on==>" + level_bulb);
                        // Tint darkens the icon as the level drops: level 4 gives 4*10/2-50 = -30,
                        // a black overlay at alpha 76, while level 10 gives 0 and no visible tint.
                        powerButton.setColorFilter(applyLightness(level_bulb*10/2 - 50));
                            percentage.setText("     " + String.valueOf(level_bulb * 10) + "%");
                            // Byte 1 was set above, so the command now carries on plus the level.
                            lampCommandBytes[0]=(byte) 1;
                    } else {
                        Log.e("lumo1", "power off==>" + level_bulb);
                        updateUI(0);
                        isPowerOn = false;
                        percentage.setText("      0%");
                        // Turning off changes only byte 0 and leaves the previous level in byte 1.
                        lampCommandBytes[0]=(byte) 0;
                    }
                    Log.e("lumo", "level power=>app se==>" + level_bulb);
                    // Both bytes are sent on every press, whichever branch ran.
                    sendData();
                }

                else {
                    // Appliances without a level control are switched on with the level byte fixed
                    // at 10; switching off changes only the power flag.
                    if (!isPowerOn) {
                        isPowerOn = true;
                        updateUI(1);
                        lampCommandBytes[0] = (byte) 1;
                        lampCommandBytes[1] = (byte) 10;
                    } else {
                        isPowerOn = false;
                        updateUI(0);
                        lampCommandBytes[0] = (byte) 0;
                    }
                    sendData();
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener(){

            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
                Log.e("lumo1==>oncheeuuu",Integer.toString(level_bulb*10));
                // Only drags by the user send commands; setProgress calls made from incoming
                // frames are ignored here.
                if(fromUser){
                    progress = seekBar.getProgress();
                    level_bulb = getIntensity(progress);
                    // Snaps the bar to a multiple of 10, e.g. a drag to 47 gives level 5 and moves
                    // the bar to 50.
                    seekBar.setProgress(level_bulb*10);
                    Log.e("lummo1==>USER SE",Integer.toString(level_bulb*10));
                    // A command goes out only when the level changes, e.g. dragging from 47 to 49
                    // stays at level 5 and sends nothing. Any drag also sets the power flag on.
                    if(level_bulb != prevProgress) {
                        powerButton.setColorFilter(applyLightness(level_bulb*10/2 - 50));
                        percentage.setText("     " + String.valueOf(level_bulb * 10) + "%");
                        lampCommandBytes[0] = (byte) 1;
                        lampCommandBytes[1] = (byte) level_bulb;
                        Log.e("lumo1", "level seekbar=>app se==>" + level_bulb);
                        sendData();
                        prevProgress = level_bulb;
                        Log.e("lumo1==>insideeeeee",Integer.toString(level_bulb*10));
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {

            }

        });
    }

    @Override
    public void initUI() {
        powerButton = findViewById(R.id.whitepower_button);
        seekBar = findViewById(R.id.circularSeekBar1);
        // The bar starts at 100, while level_bulb stays 0 until the user acts.
        seekBar.setProgress(100);
        percentage = findViewById(R.id.percIntensity);
        current_text = findViewById(R.id.current_text);
        activepower_text = findViewById(R.id.activepower_text);
        apparentpower_text = findViewById(R.id.apparentpower_text);
        reactivepower_text = findViewById(R.id.reactivepower_text);
        activeenergy_text = findViewById(R.id.activeenergy_text);
        apparentenergy_text = findViewById(R.id.apparentenergy_text);
        reactiveenergy_text = findViewById(R.id.reactiveenergy_text);
        volt_text = findViewById(R.id.volt_text);

        // resON and resOFF are not loaded yet here, so the image set by updateUI is replaced once
        // the drawables are loaded below.
        updateUI(0);

        lampCommandBytes = new byte[2];
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getViewContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth, which disconnectDevice checks
        // for.
        bluetoothAdapter = bluetoothManager.getAdapter();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(Html.fromHtml("<font color=\"white\">"+ getString(R.string.app_name) + "</font>"));
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#39a9dc")));
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

//        set images
        uri = "@drawable/bulb_on";
        uri2 = "@drawable/bulb_off";
        // Resolves the "@drawable/name" string to a resource id within this app's package, then
        // loads the drawable for later use by updateUI.
        imageResource = getResources().getIdentifier(uri, null, getPackageName());
        resON = getResources().getDrawable(imageResource);
        imageResource2 = getResources().getIdentifier(uri2,null,getPackageName());
        resOFF = getResources().getDrawable(imageResource2);
        seekBar.setVisibility(View.VISIBLE);
        percentage.setVisibility(View.VISIBLE);
//        set image off and start activity with device off.
        powerButton.setImageDrawable(resOFF);

        // A new device goes through the type dialog; a known one takes its type from the intent
        // extra. This switch and the dialog's switch set only images and visibility, never the
        // device code.
        if(isDeviceNew){
            showDeviceOptions();
        }else{
        switch (devType){
            case "bulb" : uri = "@drawable/bulb_on";
                            uri2 = "@drawable/bulb_off";
                            imageResource = getResources().getIdentifier(uri, null, getPackageName());
                            resON = getResources().getDrawable(imageResource);
                            imageResource2 = getResources().getIdentifier(uri2,null,getPackageName());
                            resOFF = getResources().getDrawable(imageResource2);
                            seekBar.setVisibility(View.VISIBLE);
                            percentage.setVisibility(View.VISIBLE);
                            break;
            case "fan"  : uri = "@drawable/fan_on";
                            uri2 = "@drawable/fan_off";
                            imageResource = getResources().getIdentifier(uri, null, getPackageName());
                            resON = getResources().getDrawable(imageResource);
                            imageResource2 = getResources().getIdentifier(uri2,null,getPackageName());
                            resOFF = getResources().getDrawable(imageResource2);
                            seekBar.setVisibility(View.VISIBLE);
                            percentage.setVisibility(View.VISIBLE);
                            break;
            case "refrigerator"  : uri = "@drawable/refrigerator_on";
                            uri2 = "@drawable/refrigerator_off";
                            imageResource = getResources().getIdentifier(uri, null, getPackageName());
                            resON = getResources().getDrawable(imageResource);
                            imageResource2 = getResources().getIdentifier(uri2,null,getPackageName());
                            resOFF = getResources().getDrawable(imageResource2);
                            // Refrigerator, AC and meter have no level, so the seek bar and
                            // percentage are hidden.
                            seekBar.setVisibility(View.GONE);
                            percentage.setVisibility(View.GONE);
                            break;
            case "ac"  : uri = "@drawable/ac_on";
                            uri2 = "@drawable/ac_off";
                            imageResource = getResources().getIdentifier(uri, null, getPackageName());
                            resON = getResources().getDrawable(imageResource);
                            imageResource2 = getResources().getIdentifier(uri2,null,getPackageName());
                            resOFF = getResources().getDrawable(imageResource2);
                            seekBar.setVisibility(View.GONE);
                            percentage.setVisibility(View.GONE);
                            break;
            case "meter" :  uri = "@drawable/electricmeter_on";
                            uri2 = "@drawable/electricmeter_off";
                            imageResource = getResources().getIdentifier(uri, null, getPackageName());
                            resON = getResources().getDrawable(imageResource);
                            imageResource2 = getResources().getIdentifier(uri2,null,getPackageName());
                            resOFF = getResources().getDrawable(imageResource2);
                            seekBar.setVisibility(View.GONE);
                            percentage.setVisibility(View.GONE);
                            break;
            case "others" : uri = "@drawable/switch_on";
                            uri2 = "@drawable/switch_off";
                            imageResource = getResources().getIdentifier(uri, null, getPackageName());
                            resON = getResources().getDrawable(imageResource);
                            imageResource2 = getResources().getIdentifier(uri2,null,getPackageName());
                            resOFF = getResources().getDrawable(imageResource2);
                            seekBar.setVisibility(View.VISIBLE);
                            percentage.setVisibility(View.VISIBLE);
                            break;
            default :   uri = "@drawable/bulb_on";
                            uri2 = "@drawable/bulb_off";
                            imageResource = getResources().getIdentifier(uri, null, getPackageName());
                            resON = getResources().getDrawable(imageResource);
                            imageResource2 = getResources().getIdentifier(uri2,null,getPackageName());
                            resOFF = getResources().getDrawable(imageResource2);
                            seekBar.setVisibility(View.VISIBLE);
                            percentage.setVisibility(View.VISIBLE);
                            break;
        }
        // The screen always opens showing the off image; the first type-4 frame sets the real
        // state.
        powerButton.setImageDrawable(resOFF);}
    }

    private void showDeviceOptions() {
        // The array order defines the indices that the click handler maps to devType strings.
        String[] deviceTypes = {"Bulb", "Fan", "Refrigerator","Meter", "AC", "Others"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Device Type");
        builder.setItems(deviceTypes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which){
                    case 0 : devType = "bulb";
                            break;
                    case 1 : devType = "fan";
                            break;
                    case 2 : devType = "refrigerator";
                            break;
                    case 3 : devType = "meter";
                            break;
                    case 4 : devType = "ac";
                            break;
                    case 5 : devType = "others";
                            break;
                    default : devType = "bulb";
                        break;
                }
                showConfirmationAlert();
            }
        });
        // Neither dialog can be cancelled, and answering No reopens this list, so the user loops
        // until a type is confirmed.
        builder.setCancelable(false);
        builder.show();
    }

    private void showConfirmationAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm "+devType+" as device type ?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Same type-to-image mapping as initUI, applied once the choice is confirmed.
                switch (devType){
                    case "bulb" : uri = "@drawable/bulb_on";
                        uri2 = "@drawable/bulb_off";
                        imageResource = getResources().getIdentifier(uri, null, getPackageName());
                        resON = getResources().getDrawable(imageResource);
                        imageResource2 = getResources().getIdentifier(uri2,null,getPackageName());
                        resOFF = getResources().getDrawable(imageResource2);
                        seekBar.setVisibility(View.VISIBLE);
                        percentage.setVisibility(View.VISIBLE);
                        break;
                    case "fan"  : uri = "@drawable/fan_on";
                        uri2 = "@drawable/fan_off";
                        imageResource = getResources().getIdentifier(uri, null, getPackageName());
                        resON = getResources().getDrawable(imageResource);
                        imageResource2 = getResources().getIdentifier(uri2,null,getPackageName());
                        resOFF = getResources().getDrawable(imageResource2);
                        seekBar.setVisibility(View.VISIBLE);
                        percentage.setVisibility(View.VISIBLE);
                        break;
                    case "refrigerator"  : uri = "@drawable/refrigerator_on";
                        uri2 = "@drawable/refrigerator_off";
                        imageResource = getResources().getIdentifier(uri, null, getPackageName());
                        resON = getResources().getDrawable(imageResource);
                        imageResource2 = getResources().getIdentifier(uri2,null,getPackageName());
                        resOFF = getResources().getDrawable(imageResource2);
                        seekBar.setVisibility(View.GONE);
                        percentage.setVisibility(View.GONE);
                        break;
                    case "ac"  : uri = "@drawable/ac_on";
                        uri2 = "@drawable/ac_off";
                        imageResource = getResources().getIdentifier(uri, null, getPackageName());
                        resON = getResources().getDrawable(imageResource);
                        imageResource2 = getResources().getIdentifier(uri2,null,getPackageName());
                        resOFF = getResources().getDrawable(imageResource2);
                        seekBar.setVisibility(View.GONE);
                        percentage.setVisibility(View.GONE);
                        break;
                    case "meter" :  uri = "@drawable/electricmeter_on";
                        uri2 = "@drawable/electricmeter_off";
                        imageResource = getResources().getIdentifier(uri, null, getPackageName());
                        resON = getResources().getDrawable(imageResource);
                        imageResource2 = getResources().getIdentifier(uri2,null,getPackageName());
                        resOFF = getResources().getDrawable(imageResource2);
                        seekBar.setVisibility(View.GONE);
                        percentage.setVisibility(View.GONE);
                        break;
                    case "others" : uri = "@drawable/switch_on";
                        uri2 = "@drawable/switch_off";
                        imageResource = getResources().getIdentifier(uri, null, getPackageName());
                        resON = getResources().getDrawable(imageResource);
                        imageResource2 = getResources().getIdentifier(uri2,null,getPackageName());
                        resOFF = getResources().getDrawable(imageResource2);
                        seekBar.setVisibility(View.VISIBLE);
                        percentage.setVisibility(View.VISIBLE);
                        break;
                    default :   uri = "@drawable/bulb_on";
                        uri2 = "@drawable/bulb_off";
                        imageResource = getResources().getIdentifier(uri, null, getPackageName());
                        resON = getResources().getDrawable(imageResource);
                        imageResource2 = getResources().getIdentifier(uri2,null,getPackageName());
                        resOFF = getResources().getDrawable(imageResource2);
                        seekBar.setVisibility(View.VISIBLE);
                        percentage.setVisibility(View.VISIBLE);
                        break;
                }
                powerButton.setImageDrawable(resOFF);
                //save the devType in sharedpref.
                sharedPreferences = getViewContext().getSharedPreferences("MySharePref", Context.MODE_PRIVATE);
                editor = sharedPreferences.edit();
                Gson gson = new Gson();
                String json = sharedPreferences.getString("DeviceList", "");
                Type type = new TypeToken<HashMap<String, String>>(){}.getType();
                hashMap = gson.fromJson(json, type);
                // Removing before putting leaves exactly one entry for the address.
                hashMap.remove(bluetoothLeService.getLastConnectedDevice("ADDRESS"));
                hashMap.put(bluetoothLeService.getLastConnectedDevice("ADDRESS"),devType);
                json = gson.toJson(hashMap);
                editor.putString("DeviceList", json);
                editor.apply();
                dialog.cancel();
                String toast = "You can further change device type from side menu.";
                Toast.makeText(getViewContext(),toast,Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Answering No goes back to the type list rather than keeping the old type.
                showDeviceOptions();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void setNotification() {
        // The presenter subscribes to notifications on the given address; without this call no
        // data frames reach broadcastReceiver.
        lightPresenter.setNotification(bluetoothLeService,BTLE_DeviceAddress);
    }

    @Override
    public Context getViewContext() {
        // The application context serves toasts, system services and shared preferences, and
        // outlives this activity.
        return getApplicationContext();
    }

    @Override
    public void sendData() {
        // Passes the current two-byte command to the presenter as it stands when called.
        this.lightPresenter.sendData(lampCommandBytes);
    }

    @Override
    protected void onDestroy() {
        // The disconnect is requested before unbinding, while bluetoothLeService is still
        // reachable.
        disconnectDevice();
        if(nDialog!=null) {
            nDialog.dismiss();
        }
        // Unbinding balances the bind made in startGattService.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        // Only the service's actions added here reach broadcastReceiver.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_WRITE);
        return intentFilter;
    }

    @Override
    public int getIntensity(int seekProgress) {
        // Maps 1–10 to 1, 11–20 to 2, and so on up to 91–100 to 10; progress 0, negative values
        // and values above 100 all give 0. For example, 45 gives 5 and 100 gives 10.
        int intensity;
        if(seekProgress>0 && seekProgress<=10)
            intensity = 1;
        else if(seekProgress>10 && seekProgress<=20)
            intensity = 2;
        else if(seekProgress>20 && seekProgress<=30)
            intensity = 3;
        else if(seekProgress>30 && seekProgress<=40)
            intensity = 4;
        else if(seekProgress>40 && seekProgress<=50)
            intensity = 5;
        else if(seekProgress>50 && seekProgress<=60)
            intensity = 6;
        else if(seekProgress>60 && seekProgress<=70)
            intensity = 7;
        else if(seekProgress>70 && seekProgress<=80)
            intensity = 8;
        else if(seekProgress>80 && seekProgress<=90)
            intensity = 9;
        else if(seekProgress>90 && seekProgress<=100)
            intensity = 10;
        else
            intensity = 0;
        return intensity;
    }

    @Override
    public void updateUI(int power_status) {
        // 1 means on; any other value is treated as off.
        if(power_status == 1){

            // Only level-capable codes restyle the seek bar and enable touch on it; for the others
            // it is hidden anyway.
            if(device == 1 || device == 2 || device == 3){
                seekBar.setCircleProgressColor(getResources().getColor(R.color.stblue));
                seekBar.setPointerColor(getResources().getColor(R.color.stblue));
                seekBar.setPointerHaloColor(getResources().getColor(R.color.stblue1));
                seekBar.setIsTouchEnabled(true);
                percentage.setTextColor(getResources().getColor(R.color.stblue));
            }
            // The on image is applied only on the off-to-on change, since repeated frames call
            // this with 1 every time.
            if(!isPowerButton){
                powerButton.setImageDrawable(resON);
                isPowerButton = true;
            }
            Log.e("lumo1==>touch true",Integer.toString(level_bulb*10));
        }else{
            if(device == 1 || device == 2 || device == 3){
                seekBar.setCircleProgressColor(getResources().getColor(R.color.light));
                seekBar.setPointerColor(getResources().getColor(R.color.light));
                seekBar.setPointerHaloColor(getResources().getColor(R.color.light));
                // Touch is disabled while off, so the bar can only be moved after the load is on.
                seekBar.setIsTouchEnabled(false);
                percentage.setTextColor(getResources().getColor(R.color.light));
            }
            // Off always resets the image and the flag, so the next updateUI(1) shows the on image
            // again.
            powerButton.setImageDrawable(resOFF);
            isPowerButton = false;
            Log.e("lumo1==>touch falseee",Integer.toString(level_bulb*10));

        }
    }

    @Override
    public void closeApp() {
        // finishAffinity closes this activity along with those below it in the task that share its
        // affinity.
        finishAffinity();
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The LocalBinder cast works because the service runs in this app's process.
            bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            BTLE_DeviceAddress = bluetoothLeService.getLastConnectedDevice("ADDRESS");
            BTLE_DeviceName = bluetoothLeService.getLastConnectedDevice("NAME");
            // An empty address is the service's marker for no device, in which case notifications
            // are not set up.
            if( !BTLE_DeviceAddress.equals("")) {
                isDeviceConnected = true;
                setNotification();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothLeService = null;
        }
    };

    /**
     * Handles the service broadcasts: disconnection closes the screen, and data frames whose first
     * byte is 3 or 4 update the readouts and power state.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                isDeviceConnected = false;
                // The stored name and address are cleared, so a later bind to the service sees no
                // device.
                bluetoothLeService.setLastConnectedDevice("", "NAME");
                bluetoothLeService.setLastConnectedDevice("", "ADDRESS");
                Log.e("RENO", "Device disconnected callback received  in lightactivity.");

                // After a normal disconnect the screen closes at once; after Bluetooth was
                // switched off it waits DELAY, 2000 ms, then clears the flag and closes.
                if(!is_ble_off) {

                    Log.e("lumo","finishh false");
                    finish();
                }
                else {
                    // A Handler created here uses the main looper, so the delayed finish runs on
                    // the main thread.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            is_ble_off=false;
                            Log.e("lumo","finishh true");
                            finish();
                        }
                    }, DELAY);
                }
            }
            else if (BluetoothLeService.ACTION_DATA_WRITE.equals(action)) {
                Log.e("reno","data written");
            }
            else if(BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)){
                Log.e("RENO", "Data available");
                // The first byte of the payload selects the frame layout; an empty or missing
                // payload is ignored.
                data =  intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                if(data == null || data.length == 0){
                    return;
                }
                // Type 3 carries instantaneous values. Each quantity is a run of bytes weighted by
                // powers of 100, least significant first, using Java's signed byte values.
                if(data[0]==3 && data.length >= 19){

                    // Example: data[1]=5, data[2]=12, data[3]=0 gives 5 + 1200 + 0 = 1205.
                    current=data[1]+data[2]*100+data[3]*10000;
                    // Active power uses bytes 4 to 8, apparent power bytes 9 to 13 and reactive
                    // power bytes 14 to 18. Example: data[4]=34, data[5]=12, the rest 0, gives
                    // 1234.
                    active_power=data[8]*100000000+data[7]*1000000+data[6]*10000+data[5]*100+data[4];
                    reactive_power=data[18]*100000000+data[17]*1000000+data[16]*10000+data[15]*100+data[14];
                    apparent_power=data[13]*100000000+data[12]*1000000+data[11]*10000+data[10]*100+data[9];
                    // %11d right-aligns the value in an 11-character field, so the columns line
                    // up.
                    current_text.setText(String.format("%11d",current));
                    activepower_text.setText(String.format("%11d",active_power));
                    reactivepower_text.setText(String.format("%11d",reactive_power));
                    apparentpower_text.setText(String.format("%11d",apparent_power));

                }
                else if(data[0]==4 && data.length >= 20){

                    int status=data[19];
                    Log.e("Status Reno",Integer.toString(status));
                    if(status>0){
                        // The level is scaled to bar units, e.g. data[18]=7 gives 70.
                        int progress = data[18] * 10;
                        updateUI(1);
                        Log.e("lummo1","level data4=>board on==>"+progress);
                        Log.e("lummo1","level data4=>board on==>"+prevProgressOnCallback*10);

                        if(device == 1 || device == 2 || device==3){
                            // The bar redraws when the level differs from the previous frame, when
                            // it is 10, or when the app still thought the load was off. A second
                            // frame at level 7 while on is skipped.
                            if(data[18] != prevProgressOnCallback || data[18]==10 || !isPowerOn)
                            {
                                seekBar.setProgress(progress);
                                percentage.setText("     "+ String.valueOf(progress)+"%");
                                powerButton.setColorFilter(applyLightness(progress/2 - 50));
                                prevProgressOnCallback= data[18];
                                // prevProgress is updated too, so a later drag to this same level
                                // is not resent.
                                prevProgress = data[18];
                            }
                        }
                        isPowerOn = true;
                    }
                    else{
                        int progress = data[18] * 10;
                            if(device == 1 || device == 2 || device==3){
                                // While off, the bar keeps the reported level but the text shows
                                // 0%.
                                seekBar.setProgress(progress);
                                    percentage.setText("      0%");
                            }
                        isPowerOn = false;
                        Log.e("lummo1","level data4=>board off==>"+progress);
                        updateUI(0);
                    }
                    // Example: data[17]=2, data[16]=30 gives 230.
                    voltage=data[17]*100+data[16];
                    apparent_energy=data[10]*100000000+data[9]*1000000+data[8]*10000+data[7]*100+data[6];
                    reactive_energy=data[15]*100000000+data[14]*1000000+data[13]*10000+data[12]*100+data[11];
                    // Example: data[1]=56, data[2]=34, data[3]=12 gives 123456, which is shown as
                    // 12345.6 below.
                    active_energy=data[5]*100000000+data[4]*1000000+data[3]*10000+data[2]*100+data[1];

                    // Energies are held in tenths and shown with one decimal place.
                    activeenergy_text.setText(String.format("%11.1f",active_energy/10.0f));
                    reactiveenergy_text.setText(String.format("%11.1f",reactive_energy/10.0f));
                    apparentenergy_text.setText(String.format("%11.1f",apparent_energy/10.0f));
                    volt_text.setText(String.format("%11d",voltage));
                }
            }
        }
    };
    /**
     * Shared by the two receivers: set by mReceiver when Bluetooth turns off, cleared by the
     * delayed finish in broadcastReceiver.
     */
    private boolean is_ble_off = false;

    public void onBluetooth(Intent enableBtIntent) {
        // Launches the enable-Bluetooth intent it is given, tagged with REQUEST_ENABLE_BT.
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.lightmenu, menu);

        // Returning true shows the menu inflated from lightmenu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_ac: {
                // Sets the code that updateUI and the power button check; codes 4 to 6 skip the
                // level control.
                device = 5;
                seekBar.setVisibility(View.GONE);
                percentage.setVisibility(View.GONE);
                if (isPowerOn) {
                    powerButton.setImageResource(R.drawable.ac_on);
                    // applyLightness(0) is a black overlay at alpha 0, which clears any tint left
                    // from a level-capable type.
                    powerButton.setColorFilter(applyLightness(0));
                } else {
                    powerButton.setImageResource(R.drawable.ac_off);
                    powerButton.setColorFilter(applyLightness(0));

                }
                devType = "ac";
//                set images
                uri = "@drawable/ac_on";
                uri2 = "@drawable/ac_off";
                imageResource = getResources().getIdentifier(uri, null, getPackageName());
                resON = getResources().getDrawable(imageResource);
                imageResource2 = getResources().getIdentifier(uri2,null,getPackageName());
                resOFF = getResources().getDrawable(imageResource2);
                break;
            }

            case R.id.action_others: {
                device= 3;
                seekBar.setVisibility(View.VISIBLE);
                percentage.setVisibility(View.VISIBLE);
                if (isPowerOn) {
                    powerButton.setImageResource(R.drawable.switch_on);
                    // The tint follows the bar's current level, e.g. progress 60 gives 60/2-50 =
                    // -20.
                    int temp = getIntensity(seekBar.getProgress()) * 10 ;
                    powerButton.setColorFilter(applyLightness(temp/2 - 50));
                    updateUI(1);
                } else {
                    powerButton.setImageResource(R.drawable.switch_off);
                    updateUI(0);

                }
                devType = "others";
//                set images
                uri = "@drawable/switch_on";
                uri2 = "@drawable/switch_off";
                imageResource = getResources().getIdentifier(uri, null, getPackageName());
                resON = getResources().getDrawable(imageResource);
                imageResource2 = getResources().getIdentifier(uri2,null,getPackageName());
                resOFF = getResources().getDrawable(imageResource2);
                break;
            }

            case R.id.action_refrigerator: {
                device = 4;
                seekBar.setVisibility(View.GONE);
                percentage.setVisibility(View.GONE);
                if (isPowerOn) {
                    powerButton.setImageResource(R.drawable.refrigerator_on);
                    powerButton.setColorFilter(applyLightness(0));
                } else {
                    powerButton.setImageResource(R.drawable.refrigerator_off);
                    powerButton.setColorFilter(applyLightness(0));
                }
                devType = "refrigerator";
//                set images
                uri = "@drawable/refrigerator_on";
                uri2 = "@drawable/refrigerator_off";
                imageResource = getResources().getIdentifier(uri, null, getPackageName());
                resON = getResources().getDrawable(imageResource);
                imageResource2 = getResources().getIdentifier(uri2,null,getPackageName());
                resOFF = getResources().getDrawable(imageResource2);
                break;
            }

            case R.id.action_meter: {
                device = 6;
                seekBar.setVisibility(View.GONE);
                percentage.setVisibility(View.GONE);
                if (isPowerOn) {
                    powerButton.setImageResource(R.drawable.electricmeter_on);
                    powerButton.setColorFilter(applyLightness(0));
                } else {
                    powerButton.setImageResource(R.drawable.electricmeter_off);
                    powerButton.setColorFilter(applyLightness(0));
                }
                devType = "meter";
//                set images
                uri = "@drawable/electricmeter_on";
                uri2 = "@drawable/electricmeter_off";
                imageResource = getResources().getIdentifier(uri, null, getPackageName());
                resON = getResources().getDrawable(imageResource);
                imageResource2 = getResources().getIdentifier(uri2,null,getPackageName());
                resOFF = getResources().getDrawable(imageResource2);
                break;
            }

            case R.id.action_smartplug: {
                device = 1;
                seekBar.setVisibility(View.VISIBLE);
                percentage.setVisibility(View.VISIBLE);
                if (isPowerOn) {
                    powerButton.setImageResource(R.drawable.bulb_on);
                    // Same tint as the power button uses, computed from the bar position.
                    int temp = getIntensity(seekBar.getProgress());
                    powerButton.setColorFilter(applyLightness(temp*10/2 - 50));
                    updateUI(1);
                } else {
                    powerButton.setImageResource(R.drawable.bulb_off);
                    updateUI(0);
                }
                devType = "bulb";
//                set images
                uri = "@drawable/bulb_on";
                uri2 = "@drawable/bulb_off";
                imageResource = getResources().getIdentifier(uri, null, getPackageName());
                resON = getResources().getDrawable(imageResource);
                imageResource2 = getResources().getIdentifier(uri2,null,getPackageName());
                resOFF = getResources().getDrawable(imageResource2);
                break;
            }
            case R.id.action_fan: {
                device=2;
                seekBar.setVisibility(View.VISIBLE);
                percentage.setVisibility(View.VISIBLE);
                if (isPowerOn) {
                    powerButton.setImageResource(R.drawable.fan_on);
                    int temp = getIntensity(seekBar.getProgress()) * 10 ;
                    powerButton.setColorFilter(applyLightness(temp/2 - 50));
                    updateUI(1);
                } else {
                    powerButton.setImageResource(R.drawable.fan_off);
                    updateUI(0);
                }
                devType = "fan";
//                set images
                uri = "@drawable/fan_on";
                uri2 = "@drawable/fan_off";
                imageResource = getResources().getIdentifier(uri, null, getPackageName());
                resON = getResources().getDrawable(imageResource);
                imageResource2 = getResources().getIdentifier(uri2,null,getPackageName());
                resOFF = getResources().getDrawable(imageResource2);
                break;
            }
            default:
                // Items not handled above go to the superclass, and nothing is saved for them.
                return super.onOptionsItemSelected(item);
        }
        // The cases above call updateUI before they set resON and resOFF to the new type.
        powerButton.setImageDrawable(isPowerOn ? resON : resOFF);
        //save the devType in sharedpref.
        sharedPreferences = getViewContext().getSharedPreferences("MySharePref", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String json = sharedPreferences.getString("DeviceList", "");
        Type type = new TypeToken<HashMap<String, String>>(){}.getType();
        hashMap = gson.fromJson(json, type);
        hashMap.remove(bluetoothLeService.getLastConnectedDevice("ADDRESS"));
        hashMap.put(bluetoothLeService.getLastConnectedDevice("ADDRESS"),devType);
        json = gson.toJson(hashMap);
        editor.putString("DeviceList", json);
        editor.apply();
        // Returning true marks the item as handled.
        return true;
    }

    /**
     * Apply used to provide different color effect to the image which is connected to the button.
     * @param progress progress in int.
     * @return returns PorterDuffColorFilter.
     */
    public static PorterDuffColorFilter applyLightness(int progress) {
        // Positive input lightens the icon with white over it; zero or negative input darkens it
        // with black drawn only where the icon is opaque (SRC_ATOP).
        PorterDuffColorFilter filter;
        if (progress > 0) {
            // Alpha is the percentage scaled to 0–255, e.g. 40 gives 40*255/100 = 102.
            int value = progress * 255 / 100;
            filter = new PorterDuffColorFilter(Color.argb(value, 255, 255, 255), PorterDuff.Mode.SRC_OVER);
        } else {
            // Example: -30 gives 7650/100, truncated to alpha 76. The callers in this class pass
            // values from -50 to 0, so they always take this branch.
            int value = -progress * 255 / 100;
            filter = new PorterDuffColorFilter(Color.argb(value, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
        }
        return filter;
    }
}
