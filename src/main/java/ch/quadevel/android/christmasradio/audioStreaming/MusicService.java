/*
 * Runs stream playback as a started service. onStartCommand maps each action onto play or pause.
 * play releases any old player, takes the audio focus and the media buttons, and prepares a new
 * MediaPlayer asynchronously; onPrepared then starts the sound, goes foreground with a
 * notification and broadcasts the start. pause gives the focus and buttons back before
 * stopPlayback releases the player, leaves the foreground and broadcasts the stop. Focus changes
 * arrive through a listener, and a static flag lets the static notification updater post only
 * while the foreground notification is up.
 */
package ch.quadevel.android.christmasradio.audioStreaming;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

import ch.quadevel.android.christmasradio.R;

/**
 * Plays the radio stream with a MediaPlayer. The actions PLAY, PAUSE, STOP, TOGGLE_PLAYBACK, SKIP
 * and REWIND arrive as start intents; SERVICE_STARTED and SERVICE_STOPPED are broadcast so the
 * screen can follow. While it plays it holds the audio focus and receives the media buttons.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MusicFocusable {

    /**
     * Every action is this prefix plus a name, so senders and matchers must use the constants
     * below rather than literal names.
     */
    private static final String ACTION_PREFIX = "ch.quadevel.android.christmasradio.audioStreaming.MusicService.action.";
    public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    public static final String ACTION_TOGGLE_PLAYBACK = ACTION_PREFIX + "TOGGLE_PLAYBACK";
    public static final String ACTION_SKIP = ACTION_PREFIX + "SKIP";
    public static final String ACTION_REWIND = ACTION_PREFIX + "REWIND";
    public static final String ACTION_SERVICE_STARTED = ACTION_PREFIX + "SERVICE_STARTED";
    public static final String ACTION_SERVICE_STOPPED = ACTION_PREFIX + "SERVICE_STOPPED";
    /**
     * Read only when a PLAY intent arrives; other actions ignore it.
     */
    public static final String EXTRA_STREAM_URL = "ch.swissdev.android.christmasradio.intentparam.STREAM_URL";

    /**
     * Shared by startForeground and updateNotificationFromOutside, so notify replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL_ID = "christmasradio";
    /**
     * Applied to both channels during a duckable focus loss; a later focus gain sets 1.0 again.
     */
    private static final float DUCK_VOLUME = 0.1f;

    // true while the playing notification is shown, so a late song update does not bring it back
    private static boolean notificationShown = false;

    /**
     * Non-null from play until release, including while still preparing; the toggle and focus code
     * read null as "nothing playing".
     */
    private MediaPlayer mediaPlayer;
    /**
     * Kept across intents: null until the first PLAY that carries the extra, then reused by SKIP,
     * REWIND, TOGGLE and focus restarts.
     */
    private String streamUrl;
    /**
     * Set only by a full focus loss and cleared by every pause(), so a focus gain restarts only
     * playback that the loss itself stopped.
     */
    private boolean pausedByFocusLoss = false;
    private AudioManager audioManager;
    private ComponentName mediaButtonReceiver;

    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                onGainedAudioFocus();
            } else if (focusChange < 0) {
                // AUDIOFOCUS_GAIN is positive and the loss codes are negative, so this branch
                // takes LOSS, LOSS_TRANSIENT and LOSS_TRANSIENT_CAN_DUCK, and only the last one
                // ducks. Other positive gain codes fall through and do nothing.
                onLostAudioFocus(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Cached here because play and pause use both values on every intent, and onCreate runs
        // before the first onStartCommand.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mediaButtonReceiver = new ComponentName(this, MusicIntentReceiver.class);
        // Channels exist only from Android O; a low importance shows the notification without a
        // sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // without the extra the address of the last PLAY is played again
            if (intent.hasExtra(EXTRA_STREAM_URL)) {
                streamUrl = intent.getStringExtra(EXTRA_STREAM_URL);
            }
            play();
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_TOGGLE_PLAYBACK.equals(action)) {
            // A player that is still preparing counts as playing, so a toggle during buffering
            // pauses.
            if (mediaPlayer != null) {
                pause();
            } else {
                play();
            }
        } else if (ACTION_SKIP.equals(action) || ACTION_REWIND.equals(action)) {
            // a live stream has no other song: both start it again from its address
            play();
        } else if (ACTION_STOP.equals(action)) {
            // pause first gives the focus and buttons back and broadcasts SERVICE_STOPPED; only
            // then does the service stop itself.
            pause();
            stopSelf();
        }
        // With START_NOT_STICKY the system does not restart the service after killing it, so
        // onStartCommand is not called again with a null intent.
        return START_NOT_STICKY;
    }

    private void play() {
        // Releasing first means a repeated PLAY, SKIP or REWIND replaces the player instead of
        // running a second one; the old player ends in the END state.
        releaseMediaPlayer();
        if (streamUrl == null) {
            // nothing to play yet: let the screen know that nothing plays
            pause();
            return;
        }
        audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Registered on each play and unregistered by pause, so the media keys reach
        // MusicIntentReceiver only between the two.
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The service handles both callbacks itself: onPrepared starts the sound and onError
        // pauses.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(streamUrl);
            // Returns at once; nothing sounds until onPrepared, and the mediaPlayer field stays
            // non-null all the while.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // pause also releases this half-configured player and tells the screen that nothing
            // plays.
            pause();
        }
    }

    private void pause() {
        // Cleared so a later focus gain does not restart playback that the user paused.
        pausedByFocusLoss = false;
        audioManager.abandonAudioFocus(audioFocusChangeListener);
        audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        stopPlayback();
    }

    // keeps the audio focus, so that its return can resume playback
    private void stopPlayback() {
        releaseMediaPlayer();
        // Passing true also removes the notification. The flag is cleared so that a late song
        // update cannot post it again.
        stopForeground(true);
        notificationShown = false;
        // setPackage keeps the broadcast inside this app.
        sendBroadcast(new Intent(ACTION_SERVICE_STOPPED).setPackage(getPackageName()));
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
        // The title starts as the app name with empty text; updateNotificationFromOutside replaces
        // both with the song.
        startForeground(NOTIFICATION_ID, buildNotification(this, getString(R.string.app_name), ""));
        notificationShown = true;
        sendBroadcast(new Intent(ACTION_SERVICE_STARTED).setPackage(getPackageName()));
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call a
        // completion listener.
        pause();
        return true;
    }

    @Override
    public void onGainedAudioFocus() {
        // A player that still exists was only ducked, so full volume is restored. Example:
        // LOSS_TRANSIENT releases the player and sets the flag, so the next GAIN calls play() and
        // a new player is prepared.
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(1.0f, 1.0f);
        } else if (pausedByFocusLoss) {
            play();
        }
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        // A loss while nothing plays changes nothing, so it cannot set the flag and cause a later
        // resume.
        if (mediaPlayer == null) {
            return;
        }
        if (canDuck) {
            mediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
        } else {
            // Unlike pause, this keeps the focus registration, so the listener still hears the
            // GAIN that resumes playback.
            stopPlayback();
            pausedByFocusLoss = true;
        }
    }

    @Override
    public void onDestroy() {
        // Releases a player that is still present when the service is destroyed without a STOP
        // first.
        releaseMediaPlayer();
        super.onDestroy();
    }

    /**
     * Shows the song now playing in the playing notification.
     */
    public static void updateNotificationFromOutside(Context context, String artist, String track) {
        // Static, because callers hold only a Context. Without the check, a song update after a
        // stop would show the notification again.
        if (notificationShown) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, buildNotification(context, artist, track));
        }
    }

    // the channel is created in onCreate, before the notification is first shown
    private static Notification buildNotification(Context context, String title, String text) {
        // Ongoing, so the user cannot swipe the notification away while it plays;
        // NotificationCompat ignores the channel id below Android O.
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .build();
    }
}
