/*
 * Touch listener for the tracking activity. In mode 0 it hands each event to handleTouch and
 * consumes it. In any other mode it sets activity.touching on finger down and up, calls
 * updateTouchState and lets the event pass on.
 */
package com.cyratia.stracks;

import android.view.MotionEvent;
import android.view.View;

final class ActivityTouchListener implements View.OnTouchListener {

    public final int mode;
    final sTracksInit activity;

    @Override
    public final boolean onTouch(View view, MotionEvent event) {

        switch (mode) {

            case 0:

                activity.handleTouch();
                return true;

            default:

                // track whether a finger is down
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    activity.touching = true;
                if (event.getAction() == MotionEvent.ACTION_UP)
                    activity.touching = false;
                activity.updateTouchState();
        }

        // Returning false leaves the event to the view's own handling.
        return false;
    }

    public ActivityTouchListener(sTracksActivity activity, int mode) {

        this.mode = mode;
        this.activity = activity;
    }
}
