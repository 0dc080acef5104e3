/*
 * Acts as the init listener of the service's TextToSpeech engine, which it reads from s.tts, so
 * the service must store the engine there before onInit runs. On success it picks German or
 * English from the service's language and raises the stream to the given volume. It then queues
 * head and, if tail is non-empty, tail. When the last utterance ends, or any utterance fails, it
 * restores savedVolume and shuts the engine down.
 */
package com.cyratia.service;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

/**
 * Speaks one message (head, then tail) once its engine is ready, then restores the music volume
 * and shuts the engine down.
 */
final class TtsSpeaker implements TextToSpeech.OnInitListener {
    final DataService s;
    final int volume;
    final String head;
    final String tail;

    TtsSpeaker(DataService s, int volume, String head, String tail) {
        this.s = s;
        this.volume = volume;
        this.head = head;
        this.tail = tail;
    }

    @Override
    public void onInit(int status) {
        final TextToSpeech tts = s.tts;
        if (status != TextToSpeech.SUCCESS || tts == null) {
            s.log("TTS: init failed " + status);
            return;
        }
        tts.setLanguage(s.language.equals("Deutsch") ? Locale.GERMAN : Locale.ENGLISH);
        s.audioManager.setStreamVolume(s.streamType, volume, 0);
        // The listener waits for the id of the last utterance queued; with an empty tail that is
        // head, so the engine is not shut down before anything is spoken.
        final String last = tail.equals("") ? "head" : "tail";
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {
            }

            @Override
            public void onDone(String id) {
                if (id.equals(last)) finish(tts);
            }

            @Override
            public void onError(String id) {
                finish(tts);
            }
        });
        tts.speak(head, TextToSpeech.QUEUE_FLUSH, null, "head");
        if (!tail.equals("")) tts.speak(tail, TextToSpeech.QUEUE_ADD, null, "tail");
    }

    void finish(TextToSpeech tts) {
        s.audioManager.setStreamVolume(s.streamType, s.savedVolume, 0);
        tts.shutdown();
    }
}
