/*
 * Contract for the control screen's presenter: it is attached to a view, turns on a board's
 * notifications through the bound service, then sends raw command bytes.
 */
package com.st.bluetooth.Presenter.Interfaces;

import com.st.bluetooth.Constant.BluetoothLeService;

/**
 * Sends the control screen's commands to the connected board.
 */
public interface LightPresenterInterface {
    void onAttachPresenter(LightViewInterface lightViewInterface);

    void setNotification(BluetoothLeService bluetoothLeService, String blAddress);

    void sendData(byte[] command);
}
