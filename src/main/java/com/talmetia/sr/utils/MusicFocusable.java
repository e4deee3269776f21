package com.talmetia.sr.utils;

/**
 * Interface for a class that can react to audio focus events.
 */
public interface MusicFocusable {
	
    // signal that audio focus was gained
    void onGainedAudioFocus();

    // signal that audio focus was lost
    void onLostAudioFocus(boolean canDuck);
    
}
