/*
 * Sends command bytes to a connected device through the dongle service's RX characteristic.
 * setNotification only stores the service object and the device address; sendData then looks up
 * the service and characteristic again on every call. When a lookup fails or the characteristic
 * lacks the write property, the command is dropped without any notice.
 */
package com.st.bluetooth.Presenter;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.st.bluetooth.Constant.BluetoothLeService;
import com.st.bluetooth.Presenter.Interfaces.LightPresenterInterface;
import com.st.bluetooth.Presenter.Interfaces.LightViewInterface;

public class LightPresenter implements LightPresenterInterface {
    private LightViewInterface lightViewInterface;

    private BluetoothLeService bluetoothLeService;
    private BluetoothGattService gattService;
    private BluetoothGattCharacteristic gattCharac;
    private String deviceAddress;



    @Override
    public void onAttachPresenter(LightViewInterface lightViewInterface) {
        this.lightViewInterface = lightViewInterface;
    }

    @Override
    public void setNotification(BluetoothLeService bluetoothLeService,String blAddress) {
            // Nothing is enabled here. Until this has been called, bluetoothLeService is null and
            // sendData does nothing.
            this.bluetoothLeService= bluetoothLeService;
            this.deviceAddress=blAddress;

    }

    @Override
    public void sendData(byte[] command) {
        if(bluetoothLeService!=null) {
            gattService = bluetoothLeService.getService(deviceAddress,
                    BluetoothLeService.DONGLE_SERVICE);

            if (gattService != null) {
                gattCharac = gattService.getCharacteristic(BluetoothLeService.STDONGLE_RX_CHARACTERISTIC);
                if (gattCharac != null) {
                    // The no-response write type is set before the property test. The test checks
                    // PROPERTY_WRITE only, so a characteristic flagged for no-response writes
                    // alone is skipped.
                    gattCharac.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                    int charaProp = gattCharac.getProperties();
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {

                        bluetoothLeService.writeCharacteristic(deviceAddress,gattCharac,command);
                        Log.e("TRACER","writeCharacteristic called from activity");
                        // Logs the byte at index 1 of the characteristic's cached value, read
                        // after the write call.
                        Log.e("levellog", "level=>app se command send hui==>" +deviceAddress+ "**==>" + gattCharac.getValue()[1]);

                    }
                }


            }
        }

    }
}
