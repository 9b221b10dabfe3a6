package ch.quadevel.android.christmasradio.audioStreaming;

/**
 * Callback target for audio focus changes; canDuck tells whether lowered volume suffices.
 */
public interface MusicFocusable {
    /** Signals that audio focus was gained. */
    public void onGainedAudioFocus();

    /** Signals that audio focus was lost. */
    public void onLostAudioFocus(boolean canDuck);
}
