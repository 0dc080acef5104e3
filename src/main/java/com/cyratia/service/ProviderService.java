package com.cyratia.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Declared service that DataService stops on destroy. Nothing in the app starts it.
 */
public class ProviderService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
