package com.cyratia.service;

/**
 * Plays the sound of a passed ascent limit (slot 11 + index). If the ascent milestone sound starts
 * in the same update, it waits until that one has finished.
 */
final class AscentLimitTask extends task.BackgroundTask {
    final DataService s;
    final boolean waitForAscentNotice;
    final int limitIndex;

    AscentLimitTask(DataService s, boolean waitForAscentNotice, int limitIndex) {
        this.s = s;
        this.waitForAscentNotice = waitForAscentNotice;
        this.limitIndex = limitIndex;
    }

    @Override
    public void run() {
        if (waitForAscentNotice) {
            // The milestone sound starts on the main thread right after this task; at most 30 s.
            for (int i = 0; i < 60 && (i < 6 || s.playCount > 0); i++) {
                if (!ServiceTask.sleep(500L)) break;
            }
        }
        String signal = s.soundUris[11 + limitIndex];
        if (signal.equals("tts")) {
            int limit = (int) s.ascentLimits[limitIndex];
            signal = s.language.equals("Deutsch") ? DataService.format2("tts:Aufstiegslimit:%d Meter", limit)
                    : DataService.format2("tts:Ascent Limit:%d Meters", limit);
        }
        final String uri = signal;
        s.mainHandler.post(() -> s.playSound(uri));
    }
}
