/*
 * Runs the device-list screen's Bluetooth LE work: scanning, filtering and de-duplicating results,
 * connecting to a chosen device, and enabling notifications on the dongle service.
 * onAttachPresenter must run first, because it sets the view, context, device list, adapter and
 * handler that every other method dereferences. Scan results collect in deviceItemList and are
 * pushed to the view, and connectDevice then picks an entry by its list position. Before
 * connecting, connectDevice records the device in a JSON map kept in shared preferences, which
 * sets devType and isDeviceNew for the getters. The connection attempt itself runs three seconds
 * later, on a Handler.
 */
package com.st.bluetooth.Presenter;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.st.bluetooth.Constant.BluetoothLeService;
import com.st.bluetooth.Constant.Utils.SharedFunctions;
import com.st.bluetooth.Model.DeviceItem;
import com.st.bluetooth.Presenter.Interfaces.PresenterInterface;
import com.st.bluetooth.Presenter.Interfaces.ViewInterface;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class BLPresenter implements PresenterInterface, Handler.Callback {
    /**
     * Null when the phone has no Bluetooth. Only onAttachPresenter checks for that case; the other
     * methods call it directly.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning = false;
    private Handler mHandler;
    /**
     * Delay in milliseconds before a started scan stops itself, i.e. 10 seconds.
     */
    private static final long SCAN_PERIOD = 10000;
    private ViewInterface viewInterface;
    private Context context;
    /**
     * Its indexes are the positions connectDevice receives. Each scan start clears it, and the
     * view is handed this same list object.
     */
    private ArrayList<DeviceItem> deviceItemList;
    private BluetoothLeService bluetoothLeService;
    private BluetoothGattService gattService;
    private BluetoothGattCharacteristic gattCharac;

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    Gson gson;
    HashMap<String,String> hashMap;
    String devType;
    /**
     * Defaults to true until the first connectDevice call overwrites it through checkSharedPref.
     */
    boolean isDeviceNew=true;

    @Override
    public void onAttachPresenter(ViewInterface viewInterface) {
        this.viewInterface = viewInterface;
        context = this.viewInterface.getViewContext();

        deviceItemList = new ArrayList<>();
        // The Dexter request is asynchronous and its result is only logged. The adapter setup
        // below continues whether or not the permission is granted.
        requestLocationPermission();

        BluetoothManager mBluetoothManager = (BluetoothManager) viewInterface.getViewContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            // Setup continues after this notice with a null adapter.
            viewInterface.showBTUnsupported();
        }
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            SharedFunctions.warningBT(viewInterface.getViewActivity()
            );
        }

        // Built with this presenter as its callback on the calling thread's looper. handleMessage
        // handles nothing, so the handler only runs the posted stop runnables.
        mHandler = new Handler(this);
        if (!SharedFunctions.checkGpsStatus(viewInterface.getViewContext())) {

            //If gps is not on then alert dialog will appear
            SharedFunctions.alertGps(viewInterface.getViewActivity());
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void scanLeDevice(final boolean enable) {
        // Only a start request empties the list. A stop keeps the devices found, which the view
        // still shows and the user may connect to.
        if (enable && deviceItemList!=null && deviceItemList.size()>0) {
            deviceItemList.clear();
        }
        final BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (!mBluetoothAdapter.isEnabled())
        {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            viewInterface.onBluetooth(enableBtIntent);
        }

        if(!SharedFunctions.checkGpsStatus(viewInterface.getViewContext()))
        {
            //If gps is not on then alert dialog will appear
            SharedFunctions.alertGps(viewInterface.getViewActivity());
        }


        if (mBluetoothAdapter.isEnabled()) {
            if (bluetoothLeScanner != null) {
                if (enable) {
                    // Stops scanning after a pre-defined scan period. A stop still pending from an
                    // earlier scan is dropped first, so it cannot end this one early.
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.postDelayed(new Runnable() {
                        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                        @Override
                        public void run() {
                            // The timed stop touches the scanner only if the adapter is still on.
                            // Otherwise it just clears the flag.
                            mScanning = false;
                            if(mBluetoothAdapter.isEnabled())
                            {
                                bluetoothLeScanner.stopScan(mLeScanCallback);
                            }
                        }
                    }, SCAN_PERIOD);
                    mScanning = true;
                    // Results arrive in mLeScanCallback, which filters them before they reach the
                    // list.
                    bluetoothLeScanner.startScan(mLeScanCallback);
                }
                else {
                    mScanning = false;
                    bluetoothLeScanner.stopScan(mLeScanCallback);
                }
            }
        }
    }



    private ScanCallback mLeScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            Log.e("SCan", callbackType+"");

            byte[] manufScanData = result.getScanRecord().getBytes();
            Log.e("tracer", "onscanresult");
            String mac = result.getDevice().getAddress();
            // Skip devices that are already listed
            for (int i = 0; i < deviceItemList.size(); i++) {
                if (deviceItemList.get(i).getDeviceAddress().equalsIgnoreCase(mac))
                    return;
            }

            // Only accept supported plug boards whose advertising byte 4 is 0x09
            if (result.getDevice().getName() != null &&
                    ((result.getDevice().getName().equals("STEVAL-BLUEPLUG1")) || (result.getDevice().getName().equals("STEVAL-RFPLUG01")))
                    && (manufScanData[4] == 0x09)
                    ) {
                // Both board names are matched exactly and case-sensitively. Devices that fail the
                // filter are not stored but still fall through to the refresh below.
                deviceItemList.add(new DeviceItem(result.getDevice().getName(), result.getDevice().getAddress()));
            }
            // Called for every result that is not a duplicate, including rejected ones. The view
            // gets the live list, so any later clear or add changes what it holds.
            viewInterface.updateDeviceList(deviceItemList);
        }
    };

    @Override
    public boolean handleMessage(Message message) {
        // Returning false reports every message as unhandled. Only Runnables are ever posted to
        // mHandler.
        return false;
    }

    @Override
    public void requestLocationPermission() {
        Log.e("tracer", "requestLocationPermission");

        Dexter.withActivity(viewInterface.getViewActivity())
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {

                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Log.e("Tracer", "location permission denied");
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Continues straight to the system prompt without showing a custom
                        // explanation first.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    @Override
    public void connectDevice(int position, final BluetoothLeService bluetoothLeService) {
        this.bluetoothLeService= bluetoothLeService;
        // position must be a valid index into the current list. A new scan start clears the list,
        // so a position taken before that start may no longer exist.
        final String deviceAddress = deviceItemList.get(position).getDeviceAddress();
        final String deviceName = deviceItemList.get(position).getDeviceName();
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            viewInterface.onBluetooth(enableBtIntent);
        }

        if (!SharedFunctions.checkGpsStatus(viewInterface.getViewContext())) {
            //If gps is not on then alert dialog will appear
            SharedFunctions.alertGps(viewInterface.getViewActivity());
        }

        // Runs before the delayed connect, so getDevType and getIsDeviceNew already describe this
        // device when connectDevice returns.
        isDeviceNew=checkSharedPref(deviceAddress);

        Handler handler=new Handler();
        // The connect runs 3000 ms after this method returns, so its outcome reaches the user only
        // as a toast. It sees whatever adapter state exists at that moment, including an enable
        // request granted in the meantime.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bluetoothLeService.connect(deviceAddress, mBluetoothAdapter)) {
                    SharedFunctions.showToast(viewInterface.getViewContext(),deviceAddress+"    "+deviceName);
                    // The address and the name are saved separately through the service, under the
                    // keys "ADDRESS" and "NAME", and only when connect reports success.
                    bluetoothLeService.setLastConnectedDevice(deviceAddress,"ADDRESS");
                    bluetoothLeService.setLastConnectedDevice(deviceName,"NAME");
                } else {
                    SharedFunctions.showToast(viewInterface.getViewContext(),"Failure");
                }
            }
        },3000);

    }

    /**
     * Reads the address-to-type map stored as JSON under "DeviceList" and returns whether
     * deviceAddress was absent from it. Example: with a stored map {A: "bulb"}, address A sets
     * devType to the stored "bulb" and returns false. Address B is added as "bulb", the map is
     * written back, and the method returns true. Keys are matched exactly, unlike the
     * case-insensitive check in the scan callback.
     */
    public boolean  checkSharedPref(String deviceAddress) {

        sharedPreferences=viewInterface.getViewContext().getSharedPreferences("MySharePref",Context.MODE_PRIVATE);
        editor=sharedPreferences.edit();
        Gson gson = new Gson();
        String json = sharedPreferences.getString("DeviceList", null);
        if(json!=null)
        {

            Type type = new TypeToken<HashMap<String, String>>(){}.getType();
            hashMap = gson.fromJson(json,type);
            if(hashMap.containsKey(deviceAddress))
            {
                //old
                devType=hashMap.get(deviceAddress);
                return false; //existing device, type already known

            }else{
                // Every newly seen device gets the type "bulb". No other type is assigned in this
                // method.
                hashMap.put(deviceAddress, "bulb"); //add the device
                //new type
                devType="bulb";
                json=gson.toJson(hashMap);
                editor.putString("DeviceList", json);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.apply();
            }


        }else{

            // No saved list yet, so the map starts empty and holds only this device.
            hashMap= new HashMap<String, String>();
            hashMap.put(deviceAddress, "bulb"); //add the device
            //new type
            devType="bulb";
            json=gson.toJson(hashMap);
            editor.putString("DeviceList", json);
            editor.apply();
        }

        return true; //new device, type defaults to bulb
    }

    @Override
    public boolean  setNotification(final BluetoothLeService bluetoothLeService,String blAddress) {
        boolean isDongleSupported = true;

        this.bluetoothLeService = bluetoothLeService;
        gattService = bluetoothLeService.getService(blAddress,
                BluetoothLeService.DONGLE_SERVICE);
        if (gattService!=null) {

            gattCharac = gattService.getCharacteristic(BluetoothLeService.STDONGLE_TX_CHARACTERISTIC);
            if (gattCharac != null) {
                // The result of this call is not checked, so a true return only means the
                // characteristic was found.
                bluetoothLeService.setCharacteristicNotification(gattCharac, true);
                SharedFunctions.showToast(viewInterface.getViewContext(), "Service Supported !");

            }else{
                isDongleSupported = false;
            }
        }
        else {
            isDongleSupported = false;
            SharedFunctions.showToast(viewInterface.getViewContext(), "Service Not Supported !");

        }
        return isDongleSupported;
    }
    @Override
    public  BluetoothAdapter getBtAdapter()
    {
        // Null if the phone has no Bluetooth adapter.
        return mBluetoothAdapter;
    }

    public  String getDevType()
    {
        // Null until checkSharedPref has run at least once.
        return devType;
    }


    public boolean getIsDeviceNew()
    {
        return isDeviceNew;
    }

}
