package com.talmetia.sr.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * Gives audio focus up for a MusicFocusable and, as a focus listener, passes focus gains and
 * losses on to it.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	private AudioManager mAudioManager;
	private MusicFocusable mFocusable;

	public AudioFocusHelper(Context context, MusicFocusable focusable) {
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mFocusable = focusable;
	}

	// Returns whether focus was given up.
	public boolean abandonFocus() {
		return mAudioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				mFocusable.onGainedAudioFocus();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				mFocusable.onLostAudioFocus(false);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				mFocusable.onLostAudioFocus(true);
				break;
		}
	}
}
