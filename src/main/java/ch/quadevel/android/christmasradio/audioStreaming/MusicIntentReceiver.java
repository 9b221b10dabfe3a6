/*
 * Turns system broadcasts into start-service requests that carry the music service's playback
 * action strings. When audio output is about to become noisy, for example because a headset or
 * Bluetooth device was disconnected, it requests a pause. For media-button broadcasts it reads the
 * attached key event and maps each handled key code to one action string. Every request intent is
 * passed through MainActivity.createExplicitFromImplicitIntent before startService is called.
 */
package ch.quadevel.android.christmasradio.audioStreaming;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import ch.quadevel.android.christmasradio.MainActivity;

public class MusicIntentReceiver extends BroadcastReceiver {
	
	/**
	 * Wird ausgeführt, wenn ein BroadcastIntent empfangen wird. hier werden die 
	 * Broadcasts für die Pause oder Stopp-Aktionen behandelt
	 */
	@Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(
                android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {

            // pause the music, the music is playing via headset or bluetooth and was disconnected
            context.startService(MainActivity.createExplicitFromImplicitIntent(context, new Intent("ch.quadevel.android.christmasradio.audioStreaming.MusicService.action.PAUSE")));                       
        }
        //bei einem Button druck als zus. Parameter vorhanden
        else if(intent.getAction().equals(android.content.Intent.ACTION_MEDIA_BUTTON)) {
        	// The key event comes from the intent extras, so a media-button broadcast is expected
        	// to carry one under EXTRA_KEY_EVENT.
        	KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
        	// Only key-down events are handled, so a single press and its key-up do not send the
        	// same action twice.
        	if(event.getAction() != KeyEvent.ACTION_DOWN)
        		return;
        	//Festellen des Tastendrucks mit Service Aktion verknüpfen
        	switch(event.getKeyCode()) {
        		// Key codes not listed in this switch start no service at all.
        		case KeyEvent.KEYCODE_MEDIA_PAUSE:
        			context.startService(MainActivity.createExplicitFromImplicitIntent(context, new Intent("ch.quadevel.android.christmasradio.audioStreaming.MusicService.action.PAUSE")));
        			break;
        		case KeyEvent.KEYCODE_MEDIA_PLAY:
        			context.startService(MainActivity.createExplicitFromImplicitIntent(context, new Intent("ch.quadevel.android.christmasradio.audioStreaming.MusicService.action.PLAY")));
        			break;
        		// The combined play/pause key and the headset hook share one case and both send
        		// the toggle action.
        		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        		case KeyEvent.KEYCODE_HEADSETHOOK:
        			context.startService(MainActivity.createExplicitFromImplicitIntent(context, new Intent("ch.quadevel.android.christmasradio.audioStreaming.MusicService.action.TOGGLE_PLAYBACK")));
        			break;
        		case KeyEvent.KEYCODE_MEDIA_STOP:
        			context.startService(MainActivity.createExplicitFromImplicitIntent(context, new Intent("ch.quadevel.android.christmasradio.audioStreaming.MusicService.action.STOP")));
        			break;
        		case KeyEvent.KEYCODE_MEDIA_NEXT:
        			context.startService(MainActivity.createExplicitFromImplicitIntent(context, new Intent("ch.quadevel.android.christmasradio.audioStreaming.MusicService.action.SKIP")));
        			break;
        		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
        			context.startService(MainActivity.createExplicitFromImplicitIntent(context, new Intent("ch.quadevel.android.christmasradio.audioStreaming.MusicService.action.REWIND")));
        			break;
        	}
        }
    }
}
