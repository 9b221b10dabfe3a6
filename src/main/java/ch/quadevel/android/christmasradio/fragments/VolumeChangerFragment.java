/*
 * Lets the user set the music stream's volume: the bar's range and start position come from
 * AudioManager, and each move of the bar writes its position back as the stream volume.
 */
package ch.quadevel.android.christmasradio.fragments;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.SeekBar;

import ch.quadevel.android.christmasradio.R;

/**
 * Shows the music stream's volume on a seek bar and sets it as the bar moves; started as an
 * activity by MainActivity.showVolumeDialog.
 */
public class VolumeChangerFragment extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.volume_changer);

        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        SeekBar volumeSeekBar = findViewById(R.id.volumeSeekBar);
        // Bar maximum and stream maximum come from the same stream, so each bar position is one
        // volume step.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also fires for programmatic setProgress calls, where fromUser is false. Flags 0
                // means the system volume panel and sound are not shown.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }
}
