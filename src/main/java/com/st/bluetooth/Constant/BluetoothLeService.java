/*
 * Keeps one BluetoothGatt per device address in a map and turns each GATT callback into a plain
 * broadcast that bound activities receive. connect fills the map, and the disconnect callback
 * empties it. Clients bind, take the service from LocalBinder, connect, then call getService,
 * writeCharacteristic and setCharacteristicNotification on the stored connections. The
 * notification path reads its address from lastConnectedDevice, so setLastConnectedDevice must run
 * first. The broadcasts carry no device address, so a receiver cannot tell which board sent them.
 */
package com.st.bluetooth.Constant;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Bound service that holds the GATT connections to the boards and reports their events to the
 * activities as broadcasts.
 */
public class BluetoothLeService extends Service {
    public static final UUID DONGLE_SERVICE = UUID.fromString(GattAttributesSubset.DONGLE_SERVICE);
    public static final UUID STDONGLE_TX_CHARACTERISTIC = UUID.fromString(GattAttributesSubset.STDONGLE_TX_CHARACTERISTIC);
    public static final UUID STDONGLE_RX_CHARACTERISTIC = UUID.fromString(GattAttributesSubset.STDONGLE_RX_CHARACTERISTIC);
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString(GattAttributesSubset.CLIENT_CHARACTERISTIC_CONFIG);

    /**
     * Receivers must register for these exact action strings; only ACTION_DATA_AVAILABLE carries
     * an extra, under EXTRA_DATA.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    public final static String ACTION_DATA_WRITE = "com.st.bluetooth.le.ACTION_DATA_WRITE";

    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Open GATT connections by device address.
     */
    private final HashMap<String, BluetoothGatt> connections = new HashMap<>();
    /**
     * The last connected device under the keys "ADDRESS" and "NAME".
     */
    private final HashMap<String, String> lastConnectedDevice = new HashMap<>();

    /**
     * Binding in the same process hands back the service object itself, so callers invoke its
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Android runs these callbacks off the main thread; every result leaves as a broadcast, which
     * registered receivers handle on their main thread.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Service discovery starts only once the link is up, and its own broadcast follows
            // when it finishes.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // With the entry removed first, later getService or writeCharacteristic calls for
                // this address find no connection and do nothing; after close the object must not
                // be used again.
                connections.remove(gatt.getDevice().getAddress());
                gatt.close();
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast at all, so anyone waiting for it keeps
            // waiting.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            // The notified bytes are passed on unchanged, and parsing is left to the receiver.
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
            sendBroadcast(intent);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Sent whatever the status is, so it marks a finished write attempt, not a successful
            // one.
            broadcastUpdate(ACTION_DATA_WRITE);
        }
    };

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * Takes the Bluetooth adapter; false when the phone has none.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        return bluetoothAdapter != null;
    }

    /**
     * Starts a GATT connection to the device at address; the result comes as a broadcast.
     */
    public boolean connect(String address, BluetoothAdapter adapter) {
        if (adapter == null || address == null) {
            return false;
        }
        // autoConnect false asks for a direct attempt; a returned object only means the attempt
        // started, and the connected state arrives later through gattCallback.
        BluetoothGatt gatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        if (gatt == null) {
            return false;
        }
        // Stored at once, before the link is up, so getService can return null until discovery has
        // been broadcast.
        connections.put(address, gatt);
        return true;
    }

    public void disconnect() {
        // disconnect only starts the teardown; entries leave the map in onConnectionStateChange,
        // and the loop walks a copy so those removals cannot change the collection being iterated.
        for (BluetoothGatt gatt : new ArrayList<>(connections.values())) {
            gatt.disconnect();
        }
    }

    /**
     * The discovered GATT service uuid of the device at address, null when there is none.
     */
    public BluetoothGattService getService(String address, UUID uuid) {
        BluetoothGatt gatt = connections.get(address);
        // BluetoothGatt.getService also returns null when discovery has not run yet or the device
        // lacks that service.
        return gatt == null ? null : gatt.getService(uuid);
    }

    public void writeCharacteristic(String address, BluetoothGattCharacteristic characteristic, byte[] value) {
        // The value is put on the characteristic object before the write is queued, and the
        // outcome comes back as ACTION_DATA_WRITE.
        characteristic.setValue(value);
        BluetoothGatt gatt = connections.get(address);
        if (gatt != null) {
            gatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Turns the characteristic's notifications on or off on the last connected device, locally
     * and in its Client Characteristic Configuration descriptor.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // With no address saved, the lookup key is "" and matches no connection, so nothing
        // happens.
        BluetoothGatt gatt = connections.get(getLastConnectedDevice("ADDRESS"));
        if (gatt == null) {
            return;
        }
        // The local call only routes incoming notifications to onCharacteristicChanged; the
        // descriptor write below is what tells the board to start or stop sending them.
        gatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * key is "ADDRESS" or "NAME"; "" until set.
     */
    public String getLastConnectedDevice(String key) {
        String value = lastConnectedDevice.get(key);
        return value == null ? "" : value;
    }

    /**
     * Takes the value first and the key second, the reverse of getLastConnectedDevice.
     */
    public void setLastConnectedDevice(String value, String key) {
        lastConnectedDevice.put(key, value);
    }
}
