// Stand-in for the AppRTC demo client (org.appspot.apprtc.AppRTCAudioManager): sets the phone's audio up for a call and puts it back after.
package org.appspot.apprtc;

import android.content.Context;
import android.media.AudioManager;

/**
 * init puts the audio in communication mode with the speakerphone as asked and tells the
 * listener; close restores the mode and speakerphone state that were set before.
 */
public class AppRTCAudioManager {

    private final Runnable onStateChangeListener;
    private final AudioManager audioManager;
    private boolean initialized = false;
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn = false;

    private AppRTCAudioManager(Context context, Runnable onStateChangeListener) {
        this.onStateChangeListener = onStateChangeListener;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context, Runnable onStateChangeListener) {
        return new AppRTCAudioManager(context, onStateChangeListener);
    }

    public void init(boolean speakerOn) {
        if (initialized) {
            return;
        }
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(speakerOn);
        initialized = true;
        onAudioManagerChangedState();
    }

    public void close() {
        if (!initialized) {
            return;
        }
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMode(savedAudioMode);
        initialized = false;
        onAudioManagerChangedState();
    }

    private void onAudioManagerChangedState() {
        if (onStateChangeListener != null) {
            onStateChangeListener.run();
        }
    }
}
