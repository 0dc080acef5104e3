package com.cyratia.share.bluetooth;

/**
 * Compile skeleton (helper D writes the BLE GATT client): only the members DataService calls.
 */
public abstract class BluetoothConnection {

    public void setAutoConnect(boolean autoConnect) {
    }

    public void open() {
    }

    public void connect(String address) {
    }

    public void requestStatus(String arg) {
    }

    public void sendControl(int value) {
    }

    public void disconnect() {
    }

    public void close() {
    }

    public String getDeviceName() {
        return "";
    }

    public String getDeviceAddress() {
        return "";
    }

    public int connectionCount() {
        return 0;
    }
}
