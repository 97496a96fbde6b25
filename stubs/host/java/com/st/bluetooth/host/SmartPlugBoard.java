// Stand-in for a smart-plug board (a device), on Robolectric's Bluetooth shadows: it advertises its
// name, accepts the phone's GATT connection, holds the dongle service with its TX (notify) and RX
// (write) characteristics, switches and dims its load from the [power, level] commands written to
// RX, meters the load, and reports its state on TX as type-4 status and type-3 reading packets.
package com.st.bluetooth.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.st.bluetooth.Constant.BluetoothLeService;
import com.st.bluetooth.Constant.GattAttributesSubset;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class SmartPlugBoard {
    /** The load plugged into the board draws this much at full level. */
    private static final int LOAD_WATTS = 100;
    private static final int VOLTAGE = 230;

    private final BluetoothAdapter adapter;
    private final String name;
    private final String address;
    private final BluetoothGattCharacteristic tx;
    private final BluetoothGattCharacteristic rx;
    /** TX's Client Characteristic Configuration: the phone writes it to ask for notifications. */
    private final BluetoothGattDescriptor notificationConfig;
    private final BluetoothGattService dongleService;
    private BluetoothGatt connection;
    private BluetoothGattCallback phone;

    private boolean on;
    private int level = 10;
    /** Energy meters, in watt-seconds. */
    private long activeEnergy, reactiveEnergy, apparentEnergy;

    public SmartPlugBoard(BluetoothAdapter adapter, String name, String address) {
        this.adapter = adapter;
        this.name = name;
        this.address = address;
        dongleService = new BluetoothGattService(BluetoothLeService.DONGLE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        tx = new BluetoothGattCharacteristic(BluetoothLeService.STDONGLE_TX_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notificationConfig = new BluetoothGattDescriptor(UUID.fromString(GattAttributesSubset.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        tx.addDescriptor(notificationConfig);
        rx = new BluetoothGattCharacteristic(BluetoothLeService.STDONGLE_RX_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        dongleService.addCharacteristic(tx);
        dongleService.addCharacteristic(rx);
    }

    /**
     * Starts advertising: scans started later find it, and so do the scans running now.
     */
    public void putInRange() {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisingData(name, 0x09)), -50, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        shadowOf(scanner).addScanResult(result);
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Flags, then the name as AD type nameType (0x09: complete local name), at byte 4. */
    public static byte[] advertisingData(String name, int nameType) {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[5 + nameBytes.length];
        data[0] = 2;
        data[1] = 0x01;
        data[2] = 0x06;
        data[3] = (byte) (nameBytes.length + 1);
        data[4] = (byte) nameType;
        System.arraycopy(nameBytes, 0, data, 5, nameBytes.length);
        return data;
    }

    /** The phone opened a connection: offer the service and answer once connectGatt returned. */
    private void accept(final BluetoothGatt gatt) {
        connection = gatt;
        phone = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).addDiscoverableService(dongleService);
        shadowOf(gatt).allowCharacteristicNotification(tx);
        shadowOf(gatt).setGattCallback(new BoardSide());
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(address));
    }

    /** What happens on the link, as the board takes part in it, handed on to the phone. */
    private class BoardSide extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connection = null;
            }
            phone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            phone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            phone.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            phone.onCharacteristicWrite(gatt, characteristic, status);
            if (characteristic.getUuid().equals(rx.getUuid())) {
                command(characteristic.getValue());
            }
        }
    }

    /** [power, level]: power 0 or 1, level 0..10. */
    private void command(byte[] command) {
        if (command == null || command.length < 2) {
            return;
        }
        on = command[0] != 0;
        level = Math.max(0, Math.min(10, command[1]));
        report();
    }

    /** Time passes: the meters count the load's energy, then the board reports. */
    public void run(int seconds) {
        activeEnergy += (long) activePower() * seconds;
        reactiveEnergy += (long) reactivePower() * seconds;
        apparentEnergy += (long) apparentPower() * seconds;
        report();
    }

    /** The phone loses the board, as when it is unplugged. */
    public void dropConnection() {
        if (connection != null) {
            shadowOf(connection).notifyDisconnection(address);
        }
    }

    public boolean isOn() {
        return on;
    }

    public int getLevel() {
        return level;
    }

    private int activePower() {
        return on ? LOAD_WATTS * level / 10 : 0;
    }

    /** The load's power factor is 0.8. */
    private int reactivePower() {
        return activePower() * 3 / 4;
    }

    private int apparentPower() {
        return activePower() * 5 / 4;
    }

    /** In milliamperes. */
    private int current() {
        return apparentPower() * 1000 / VOLTAGE;
    }

    /** Energy in tenths of a watt-hour. */
    private static long tenthsOfWattHour(long wattSeconds) {
        return wattSeconds / 360;
    }

    /** Sends the type-4 status, then the type-3 readings, when the phone asked for notifications. */
    private void report() {
        byte[] status = new byte[20];
        status[0] = 4;
        putDigits(status, 1, 5, tenthsOfWattHour(activeEnergy));
        putDigits(status, 6, 5, tenthsOfWattHour(apparentEnergy));
        putDigits(status, 11, 5, tenthsOfWattHour(reactiveEnergy));
        putDigits(status, 16, 2, VOLTAGE);
        status[18] = (byte) level;
        status[19] = (byte) (on ? 1 : 0);
        notifyPhone(status);

        byte[] readings = new byte[19];
        readings[0] = 3;
        putDigits(readings, 1, 3, current());
        putDigits(readings, 4, 5, activePower());
        putDigits(readings, 9, 5, apparentPower());
        putDigits(readings, 14, 5, reactivePower());
        notifyPhone(readings);
    }

    /** A value as base-100 digits, lowest first. */
    private static void putDigits(byte[] packet, int from, int count, long value) {
        for (int i = 0; i < count; i++) {
            packet[from + i] = (byte) (value % 100);
            value /= 100;
        }
    }

    private void notifyPhone(byte[] packet) {
        if (connection != null && Arrays.equals(notificationConfig.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            tx.setValue(packet);
            phone.onCharacteristicChanged(connection, tx, packet);
        }
    }
}
