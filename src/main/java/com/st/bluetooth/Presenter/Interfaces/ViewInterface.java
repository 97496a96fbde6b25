/*
 * What BLPresenter may ask of the main screen: show the scanned list, report missing Bluetooth
 * support, start the enable-Bluetooth Intent it is given, connect a list position and close the
 * app.
 */
package com.st.bluetooth.Presenter.Interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.st.bluetooth.Model.DeviceItem;

import java.util.ArrayList;

/**
 * The main screen as BLPresenter sees it.
 */
public interface ViewInterface {
    void initUI();

    void onClickListener();

    void updateDeviceList(ArrayList<DeviceItem> deviceItemList);

    void attachPresenter();

    Context getViewContext();

    Activity getViewActivity();

    void showBTUnsupported();

    void onBluetooth(Intent enableBtIntent);

    void connectDevice(int position);

    void closeApp();
}
