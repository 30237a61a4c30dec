/*
 * One shared instance owns a ToneGenerator that is made on the first play_d (or by reloadSound)
 * and kept until reloadSound releases and replaces it; the instance methods share its lock, so a
 * release can't race a startTone.
 */
package com.britelix.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Short prompt sounds. The app ships no sound files, so the beep comes from a ToneGenerator,
 * which needs no context.
 */
public class SoundUtils {

    private static SoundUtils sInstance;
    private ToneGenerator mTone;

    public static void initSoundUtils(Context context) {
        get();
    }

    /** Never null, even before initSoundUtils has run. */
    public static synchronized SoundUtils get() {
        if (sInstance == null) {
            sInstance = new SoundUtils();
        }
        return sInstance;
    }

    /** (Re)creates the tone generator; silence when the platform refuses one. */
    public synchronized void reloadSound() {
        if (mTone != null) {
            mTone.release();
            mTone = null;
        }
        try {
            // Volume 80 on a 0-100 scale; the constructor throws RuntimeException when the native
            // tone generator can't be created.
            mTone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
        } catch (RuntimeException e) {
            mTone = null;
        }
    }

    /** A short "di" at record start and stop; returns at once. */
    public synchronized void play_d() {
        if (mTone == null) {
            reloadSound();
        }
        if (mTone != null) {
            // The tone ends by itself after 150 ms.
            mTone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }
    }
}
