/*
 * Checks that media keys and audio focus changes drive MusicService. Keys are broadcast as the
 * system would send them, and AppHost delivers the service intents that MusicIntentReceiver
 * starts. Waits check both the player state and the play button image, so the screen's broadcast
 * handling is covered too. Focus changes go straight to the listener that play registered with
 * AudioManager.
 */
package ch.quadevel.android.christmasradio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;

import ch.quadevel.android.christmasradio.audioStreaming.MusicIntentReceiver;
import ch.quadevel.android.christmasradio.audioStreaming.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MediaKeysAndAudioFocusTest {

    private AppHost host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        activity = host.launch().get();
        // Every test starts from a launched app whose stream is already playing.
        waitForPlayback();
    }

    private boolean buttonShows(int drawable) {
        return activity.findViewById(R.id.playPauseButton).isEnabled() && AppHost.playPauseImage(activity) == drawable;
    }

    private void waitForPlayback() throws InterruptedException {
        host.waitFor(() -> host.lastPlayer != null && host.lastPlayer.isPlaying() && buttonShows(R.drawable.btn_stop));
    }

    private void waitForPause() throws InterruptedException {
        host.waitFor(() -> shadowOf(host.lastPlayer).getState() == ShadowMediaPlayer.State.END && buttonShows(R.drawable.btn_play));
    }

    private static Intent mediaButton(int action, int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
    }

    private void press(int keyCode) {
        // The 20 ms advance also delivers the service intent that the receiver started.
        host.app.sendBroadcast(mediaButton(KeyEvent.ACTION_DOWN, keyCode));
        host.advance(20);
    }

    @Test
    public void mediaKeysReachMusicServiceAndDoTheirAction() throws Exception {
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitForPause();
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        waitForPlayback();

        // NEXT and PREVIOUS each release the playing player and prepare a new one from the same
        // address.
        for (int restartKey : new int[] {KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS}) {
            MediaPlayer before = host.lastPlayer;
            press(restartKey);
            waitForPlayback();
            assertNotSame(before, host.lastPlayer);
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(before).getState());
        }

        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        waitForPause();
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        waitForPlayback();
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        // STOP makes the service stop itself; since the key's intent was already delivered, the
        // host has cleared the service without waiting.
        assertNull(host.service);
    }

    @Test
    public void keyReleaseAndOtherKeysStartNothingNoisyAudioPauses() {
        MusicIntentReceiver receiver = new MusicIntentReceiver();
        // Key releases and keys outside the media set start no service intent.
        receiver.onReceive(host.app, mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
        receiver.onReceive(host.app, mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertNull(shadowOf(host.app).getNextStartedService());

        // Audio becoming noisy, such as headphones unplugged, must start a PAUSE.
        receiver.onReceive(host.app, new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals(MusicService.ACTION_PAUSE, shadowOf(host.app).getNextStartedService().getAction());
    }

    @Test
    public void focusLossDucksOrPausesAndItsReturnRestores() throws Exception {
        AudioManager audioManager = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // The listener that play registered when it requested the focus.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        // Ducking keeps the player playing at a lower volume; a gain then restores exactly 1.0.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(host.lastPlayer.isPlaying());
        assertTrue(shadowOf(host.lastPlayer).getLeftVolume() < 1.0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, shadowOf(host.lastPlayer).getLeftVolume(), 0f);

        // A transient loss releases the player, keeps the focus and sets the flag, so the next
        // gain plays again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        waitForPause();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitForPlayback();
    }
}
