package com.talmetia.sr.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.talmetia.sr.MusicService;

/**
 * Receives media-button presses and turns each into the matching MusicService action; the
 * play/pause and headset keys toggle playback.
 */
public class MusicIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			return;
		}
		KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// A press sends a down and an up event; only the down event is acted on.
		if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
			return;
		}
		String action;
		switch (keyEvent.getKeyCode()) {
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				action = MusicService.ACTION_TOGGLE_PLAYBACK;
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				action = MusicService.ACTION_PLAY;
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				action = MusicService.ACTION_PAUSE;
				break;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				action = MusicService.ACTION_STOP;
				break;
			default:
				return;
		}
		context.startService(new Intent(action, null, context, MusicService.class));
	}
}
