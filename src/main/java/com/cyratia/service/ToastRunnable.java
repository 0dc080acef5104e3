/*
 * Carries work for a DataService to wherever it is posted. Mode 0 launches the held Intent from
 * the service, and any other mode shows the held message as a short toast.
 */
package com.cyratia.service;

import android.content.Intent;
import android.widget.Toast;

/**
 * Posted on the main looper: mode 0 starts an activity, mode 1 shows a toast.
 */
final class ToastRunnable implements Runnable {
    final DataService s;
    final Intent intent;
    final String message;
    final int mode;

    ToastRunnable(DataService s, Intent intent, int mode) {
        this.s = s;
        this.intent = intent;
        this.message = null;
        this.mode = mode;
    }

    ToastRunnable(DataService s, String message, int mode) {
        this.s = s;
        this.intent = null;
        this.message = message;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 0) {
            // Starting an activity from the service's context, which is not an activity, needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            s.startActivity(intent);
        } else {
            Toast.makeText(s, message, Toast.LENGTH_SHORT).show();
        }
    }
}
