package com.cyratia.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Declared service that feeds the GPS test provider; while it runs, DataService keeps the test
 * provider. Nothing in the app starts it.
 */
public class GpsService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
