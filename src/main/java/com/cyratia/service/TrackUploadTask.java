package com.cyratia.service;

/**
 * Compile skeleton (helper E writes the live-tracking upload).
 */
class TrackUploadTask extends task.BackgroundTask {

    TrackUploadTask(DataService s, String message, int mode) {
    }

    @Override
    public void run() {
    }
}
