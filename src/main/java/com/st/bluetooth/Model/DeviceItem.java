/*
 * Holds one scanned board's name and address for the device list, stored as given and never
 * changed, since there are no setters.
 */
package com.st.bluetooth.Model;

/**
 * One scanned board: its advertised name and address.
 */
public class DeviceItem {
    private String deviceName;
    private String deviceAddress;

    public DeviceItem(String deviceName, String deviceAddress) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }
}
