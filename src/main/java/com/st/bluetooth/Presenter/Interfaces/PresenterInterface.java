/*
 * Contract for the main screen's presenter. It turns scanning on or off and asks for location
 * permission. It connects the device at a list position through the bound service and enables that
 * device's notifications. getBtAdapter exposes the adapter.
 */
package com.st.bluetooth.Presenter.Interfaces;

import android.bluetooth.BluetoothAdapter;

import com.st.bluetooth.Constant.BluetoothLeService;

/**
 * Scanning and connecting, as the main screen asks for them.
 */
public interface PresenterInterface {
    void onAttachPresenter(ViewInterface viewInterface);

    void scanLeDevice(boolean enable);

    void requestLocationPermission();

    void connectDevice(int position, BluetoothLeService bluetoothLeService);

    boolean setNotification(BluetoothLeService bluetoothLeService, String blAddress);

    BluetoothAdapter getBtAdapter();
}
