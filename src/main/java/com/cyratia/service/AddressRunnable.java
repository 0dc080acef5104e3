package com.cyratia.service;

import android.content.Context;

/**
 * Compile skeleton (helper D writes the BLE sensor client).
 */
class AddressRunnable extends com.cyratia.share.bluetooth.BluetoothConnection {

    AddressRunnable(Context context, DataService s, String kind, int type) {
    }
}
