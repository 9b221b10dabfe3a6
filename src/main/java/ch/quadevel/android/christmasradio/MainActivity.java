/*
 * Plays a Christmas radio stream through a separate music service while showing the current artist
 * and track, a countdown to Christmas and falling snowflakes. On creation it registers receivers
 * for the service's started and stopped broadcasts, then fetches the stream address
 * asynchronously; a non-empty address starts the service. A started broadcast turns the button
 * into a stop button and begins a metadata polling chain on a Handler, and a stopped broadcast
 * ends that chain. The countdown ticks once a second between onResume and onPause, and snowflake
 * sets are added from onStart and removed in onStop. playbackState is shared by the broadcast
 * handlers, startMusicService and the play/pause button.
 */
package ch.quadevel.android.christmasradio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.quadevel.android.christmasradio.audioStreaming.MusicService;
import ch.quadevel.android.christmasradio.dataFetching.IRadioAddressFetcherAsyncTaskCallback;
import ch.quadevel.android.christmasradio.dataFetching.ISongMetaDataFetcherAsyncTaskCallback;
import ch.quadevel.android.christmasradio.dataFetching.RadioAddressFetcherAsyncTask;
import ch.quadevel.android.christmasradio.dataFetching.SongMetaDataContainer;
import ch.quadevel.android.christmasradio.dataFetching.SongMetaDataFetcherAsyncTask;
import ch.quadevel.android.christmasradio.fragments.VolumeChangerFragment;
import ch.quadevel.android.christmasradio.snowflakes.Snowflake;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

/**
 * Both callback interfaces are how the async fetch tasks, created with this activity, hand their
 * results back.
 */
public class MainActivity extends AppCompatActivity implements ISongMetaDataFetcherAsyncTaskCallback, IRadioAddressFetcherAsyncTaskCallback {

    //region Constants
    private static final String SONG_META_DATA_URL = "http://radio.example/christmas/playlist.php";
    private static final String RADIO_STREAM_ADDRESS_PROVIDER_URL = "http://radio.example/christmas/stream.txt";
    /**
     * With 20 flakes per set and 30 sets started 1500 ms apart, 600 flakes are on screen once the
     * last set starts, 43.5 s after the first.
     */
    private static final int NUMBER_OF_SNOWFLAKES_PER_ANIMATION_SET = 20;
    /**
     * Both delays are in milliseconds, given to Handler.postDelayed.
     */
    private static final int SONG_META_DATA_FETCH_DELAY = 15000;
    private static final int DATE_COUNTER_DELAY = 1000;
    private final static int NUMBER_OF_ANIMATION_SETS = 30;
    private final static int DELAY_BETWEEN_ANIMATION_SETS = 1500;
    //endregion

    private enum PlaybackState
    {
        NOT_PLAYING,
        PLAYING
    }

    //region Private Members
    private RelativeLayout snowflakeContainer;
    private ImageButton volumeButton;
    private TextView artistText;
    private TextView trackText;
    private TextView bufferingText;
    private TextView daysText;
    private TextView hoursText;
    private TextView minutesText;
    private TextView secondsText;
    private ImageButton playPauseButton;
    /**
     * Left null until startMusicService or one of the playback broadcasts sets it.
     */
    private PlaybackState playbackState;
    /**
     * Holds every flake view added to the container, so stopSnowflakeAnimations can clear and
     * remove them all.
     */
    private ArrayList<Snowflake> snowflakes;
    private DateTime christmasDate;
    private Handler songMetaDataHandler;
    private Handler dateCounterHandler;
    private Handler snowflakeAnimationStartHandler;
    /**
     * Counts the snowflake sets started since the last onStart and caps them at
     * NUMBER_OF_ANIMATION_SETS.
     */
    private int animationSetCounter = 0;
    // endregion

    // region Song Meta Data
    private Runnable songMetaDataRunnable = new Runnable() {
        public void run() {
            fetchSongMetaData();
            // Reposts itself, so metadata is fetched every 15 s until playbackWasStopped or
            // onDestroy removes the callback.
            songMetaDataHandler.postDelayed(this, SONG_META_DATA_FETCH_DELAY);
        }
    };
    //endregion

    // region Date Counter
    private Runnable dateCounterRunnable = new Runnable() {
        public void run() {
            updateTimeToChristmas();
            // Reposts itself each second; onPause removes it, so the countdown only ticks while
            // the activity is resumed.
            dateCounterHandler.postDelayed(this, DATE_COUNTER_DELAY);
        }
    };

    private void updateTimeToChristmas() {
        DateTime currentTime = new DateTime();
        // dayTime() splits the gap into days, hours, minutes and seconds only, so days can exceed
        // 30; at 10:00 on 20 December the target 24 December 16:00 yields 4 days, 6 hours, 0
        // minutes, 0 seconds.
        Period period = new Period(currentTime, christmasDate, PeriodType.dayTime());
        daysText.setText(String.valueOf(period.getDays()));
        hoursText.setText(String.valueOf(period.getHours()));
        minutesText.setText(String.valueOf(period.getMinutes()));
        secondsText.setText(String.valueOf(period.getSeconds()));
    }
    //endregion

    //region Song Meta Data fetching
    private void fetchSongMetaData() {
        SongMetaDataFetcherAsyncTask fetcherTask = new SongMetaDataFetcherAsyncTask(this);
        // Runs in the background; the result comes back through songMetaDataWasFetched.
        fetcherTask.execute(SONG_META_DATA_URL);
    }
    //endregion

    //region Playback Events

    private BroadcastReceiver playbackStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            playBackWasStarted();
        }
    };

    private BroadcastReceiver playbackPausedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            playbackWasStopped();
        }
    };

    private void playbackWasStopped() {

        runOnUiThread(new Runnable() {
            public void run() {
                playbackState = PlaybackState.NOT_PLAYING;
                playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_play));
                // Ends the metadata polling chain started in playBackWasStarted.
                songMetaDataHandler.removeCallbacks(songMetaDataRunnable);
                // Re-enables the button that playOrPauseMusicPlayback disabled while the command
                // was pending.
                playPauseButton.setEnabled(true);
            }
        });
    }

    private void playBackWasStarted() {
        runOnUiThread(new Runnable() {
            public void run() {
                playbackState = PlaybackState.PLAYING;
                playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_stop));
                // Starts the 15 s metadata polling chain; playbackWasStopped or onDestroy ends it.
                songMetaDataHandler.post(songMetaDataRunnable);
                // Made visible and enabled here, so the button becomes usable once the service
                // reports that playback has started.
                playPauseButton.setVisibility(View.VISIBLE);
                playPauseButton.setEnabled(true);
            }
        });
    }
    // endregion

    // region ISongMetaDataFetcherAsyncTaskCallback Implementation
    @Override
    public void songMetaDataWasFetched(SongMetaDataContainer songMetaData) {
        // A result lacking either the artist or the track is ignored, so the buffering text stays
        // visible until the first complete result.
        if (songMetaData != null
                && songMetaData.getArtistName() != null
                && songMetaData.getTrackName() != null) {

            bufferingText.setVisibility(View.GONE);
            artistText.setVisibility(View.VISIBLE);
            trackText.setVisibility(View.VISIBLE);
            artistText.setText(songMetaData.getArtistName());
            trackText.setText(songMetaData.getTrackName());
            // Pushes the same artist and track to the service's notification so it matches the
            // screen.
            MusicService.updateNotificationFromOutside(this, songMetaData.getArtistName(), songMetaData.getTrackName());

        }
    }
    // endregion

    // region IRadioAddressFetcherAsyncTaskCallback Implementation
    @Override
    public void radioStreamAddressRetrieved(String radioStreamAddress) {

        // A null or empty address shows an error dialog instead of starting the service.
        if (radioStreamAddress != null && radioStreamAddress.length() > 0) {
            startMusicService(radioStreamAddress);
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.error))
                    .setMessage(getResources().getString(R.string.unableToStartStream))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        // The empty listener only lets OK dismiss the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    }
    // end region


    //region Activity Events

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init crashlytics from fabric
        Fabric.with(this, new Crashlytics());

        // lay out the content behind the status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // These flags let the layout extend behind the status bar; they are applied only on
            // Lollipop and later.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        setContentView(R.layout.activity_main);

        // register broadcast receivers
        registerReceiver(playbackStartedReceiver, new IntentFilter("ch.quadevel.android.christmasradio.audioStreaming.MusicService.action.SERVICE_STARTED"));
        registerReceiver(playbackPausedReceiver, new IntentFilter("ch.quadevel.android.christmasradio.audioStreaming.MusicService.action.SERVICE_STOPPED"));

        // init controls
        volumeButton = findViewById(R.id.volumeButton);
        playPauseButton = findViewById(R.id.playPauseButton);
        bufferingText = findViewById(R.id.bufferingText);
        artistText = findViewById(R.id.artistNameText);
        trackText = findViewById(R.id.trackNameText);
        daysText = findViewById(R.id.daysValueText);
        hoursText = findViewById(R.id.hoursValueText);
        minutesText = findViewById(R.id.minutesValueText);
        secondsText = findViewById(R.id.secondsValueText);
        // Computed once per creation; the countdown measures against this fixed instant.
        christmasDate = determineChristmasDate();

        // init handler
        dateCounterHandler = new Handler();
        songMetaDataHandler = new Handler();
        snowflakeAnimationStartHandler = new Handler();

        // add event listeners
        addEventListeners();

        // Display welcome info on first app launch
        displayWelcomeAlertOnFirstAppLaunch();

        // fetch radio stream address
        RadioAddressFetcherAsyncTask task = new RadioAddressFetcherAsyncTask(this);
        // The address arrives later through radioStreamAddressRetrieved, which starts the service.
        task.execute(RADIO_STREAM_ADDRESS_PROVIDER_URL);


        // init snowflake
        snowflakeContainer = findViewById(R.id.mainViewContainer);
        // Created here because onStart runs after onCreate and posts the runnable that fills this
        // list.
        snowflakes = new ArrayList<>();
    }



    private void displayWelcomeAlertOnFirstAppLaunch() {
        // A missing key defaults to true, so a fresh install counts as a first launch.
        SharedPreferences prefs = getSharedPreferences("ch.swissdev.android.christmasapp", MODE_PRIVATE);
        boolean firstAppLaunch = prefs.getBoolean("FirstAppLaunch", true);

        // Display welcome alert box
        if (firstAppLaunch) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.info))
                    .setMessage(getResources().getString(R.string.firstAppLaunchMessage))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();

            // do not display alert box on next app starts
            prefs.edit().putBoolean("FirstAppLaunch", false).commit();
        }
    }

    private void startMusicService(String radioStreamAddress) {
        Intent serviceIntent = new Intent("ch.quadevel.android.christmasradio.audioStreaming.MusicService.action.PLAY");
        // Only this PLAY path attaches the stream URL extra; the button's PLAY intent carries
        // none.
        serviceIntent.putExtra("ch.swissdev.android.christmasradio.intentparam.STREAM_URL", radioStreamAddress);
        startService(createExplicitFromImplicitIntent(MainActivity.this, serviceIntent));
        // Set right away, before the service's started broadcast also sets it.
        playbackState = PlaybackState.PLAYING;
    }

    private DateTime determineChristmasDate()
    {
        DateTime currentTime = new DateTime();
        // The target is 24 December 16:00 local time in the current year, or in the next year once
        // it has passed. The US default locale uses 25 December 12:00 instead.
        DateTime xmasDate = new DateTime(currentTime.getYear(), 12, 24, 16, 0, 0);

        // for the US locale we count down to 25 December
        if (Locale.US.equals(Locale.getDefault())) {
            xmasDate = new DateTime(currentTime.getYear(), 12, 25, 12, 0, 0);
        }

        // Once the target has passed, for example at 17:00 on 24 December or on 28 December, it
        // moves to the same day and time next year.
        if (xmasDate.isBefore(currentTime)) {
            xmasDate = xmasDate.plusYears(1);
        }

        return xmasDate;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posting instead of waiting a delay fills the countdown at once on resume.
        dateCounterHandler.post(dateCounterRunnable);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // initialize animation set counter
        animationSetCounter = 0;

        snowflakeAnimationStartHandler.post(snowflakeAnimationStartRunnable);
    }

    private Runnable snowflakeAnimationStartRunnable = new Runnable() {
        public void run() {
            // After the last set the runnable stops reposting; the flakes already added keep
            // falling because their animations repeat.
            if (animationSetCounter < NUMBER_OF_ANIMATION_SETS) {
                startAnimatingSnowFlakes();
                animationSetCounter++;
                snowflakeAnimationStartHandler.postDelayed(this, DELAY_BETWEEN_ANIMATION_SETS);
            }
        }
    };

    private void startAnimatingSnowFlakes() {
        int windowWidth = 0;
        int windowHeight = 0;

        // Display.getSize is used from API 13 on; older versions fall back to getWidth and
        // getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            windowWidth = size.x;
            windowHeight = size.y;
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            windowWidth = display.getWidth();
            windowHeight = display.getHeight();
        }

        Random animationRandom = new Random();
        for (int i = 0; i < NUMBER_OF_SNOWFLAKES_PER_ANIMATION_SET; i++) {
            // Each fall lasts between 25000 and 29999 ms.
            int animationDuration = animationRandom.nextInt( 5000 ) + 25000;
            // Draws a size below the snowflakeSize dimension; draws under the minimum get the
            // minimum added, and the compound assignment truncates the float sum to int.
            int snowFlakeSize = animationRandom.nextInt((int) getResources().getDimension(R.dimen.snowflakeSize));

            if (snowFlakeSize < getResources().getDimension(R.dimen.snowflakeMinSize))
            {
                snowFlakeSize += getResources().getDimension(R.dimen.snowflakeMinSize);
            }

            // compute possible x positions
            int snowFlakeStartPositionX = animationRandom.nextInt(windowWidth * 2);
            int snowFlakeEndPositionX = animationRandom.nextInt(windowWidth) * 2;
            snowFlakeEndPositionX = snowFlakeEndPositionX - animationRandom.nextInt(windowWidth);

            // hide start and end of snowflakes below end / above start of visible screen
            int snowFlakeStartPositionY = -5 - snowFlakeSize;
            int snowFlakeEndPositionY = windowHeight + 5 + snowFlakeSize;

            // use one of 3 different colors
            int snowFlakeColorDeterminant = animationRandom.nextInt(3);
            int snowFlakeColor = R.color.snowflake_color_1;
            if (snowFlakeColorDeterminant == 0)
                snowFlakeColor = R.color.snowflake_color_1;
            else if (snowFlakeColorDeterminant == 1)
                snowFlakeColor = R.color.snowflake_color_2;
            else if (snowFlakeColorDeterminant == 2)
                snowFlakeColor = R.color.snowflake_color_3;

            Snowflake snowFlake = new Snowflake(this, snowFlakeSize, snowFlakeColor);
            final TranslateAnimation snowFlakeAnimation = new TranslateAnimation( snowFlakeStartPositionX, snowFlakeEndPositionX, snowFlakeStartPositionY, snowFlakeEndPositionY);
            snowFlakeAnimation.setDuration(animationDuration);
            // fillAfter keeps the end position between runs, and the infinite repeat restarts each
            // fall from the top.
            snowFlakeAnimation.setFillAfter( true );
            snowFlakeAnimation.setRepeatCount(Animation.INFINITE);

            snowFlake.startAnimation(snowFlakeAnimation);
            // Each flake is added to the container and also kept in the list so onStop can remove
            // it.
            snowflakeContainer.addView(snowFlake);
            snowflakes.add(snowFlake);
        }
    }






    @Override
    public void onPause() {
        super.onPause();

        dateCounterHandler.removeCallbacks(dateCounterRunnable);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Every flake and pending set is removed while the activity is stopped; onStart rebuilds
        // them from zero.
        stopSnowflakeAnimations();
    }

    private void stopSnowflakeAnimations() {
        for (final Snowflake snowFlake : snowflakes) {
            snowFlake.clearAnimation();
            snowflakeContainer.removeView(snowFlake);
        }
        snowflakes.clear();

        // Without this, a pending post could add new sets after the views were cleared.
        snowflakeAnimationStartHandler.removeCallbacks(snowflakeAnimationStartRunnable);
    }
    // endregion

    // region Event Listeners
    private void addEventListeners() {
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVolumeDialog();
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playOrPauseMusicPlayback();
            }
        });
    }

    private void showVolumeDialog() {
        // VolumeChangerFragment is started as an activity through an explicit intent.
        Intent activityIntent = new Intent(this, VolumeChangerFragment.class);
        startActivity(activityIntent);
    }

    private void playOrPauseMusicPlayback() {
        // Stays disabled until a started or stopped broadcast re-enables it, so repeated taps
        // cannot send overlapping commands.
        playPauseButton.setEnabled(false);

        if (playbackState == PlaybackState.NOT_PLAYING) {
            // Old metadata is hidden and the buffering text shown until the next complete metadata
            // result.
            artistText.setVisibility(View.GONE);
            trackText.setVisibility(View.GONE);
            bufferingText.setVisibility(View.VISIBLE);

            Intent playIntent = new Intent("ch.quadevel.android.christmasradio.audioStreaming.MusicService.action.PLAY");
            startService(createExplicitFromImplicitIntent(MainActivity.this, playIntent));
        } else if (playbackState == PlaybackState.PLAYING)
        {
            Intent pauseIntent = new Intent("ch.quadevel.android.christmasradio.audioStreaming.MusicService.action.PAUSE");
            startService(createExplicitFromImplicitIntent(MainActivity.this, pauseIntent));
        }
    }

    //region Helpers
    // turns an implicit service intent into an explicit one if exactly one service matches
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

        // Returns null when no service, or more than one, handles the intent.
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }

        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        // The copy keeps the action and extras; only the target component is added.
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);

        return explicitIntent;
    }
    // end region

    //region Options Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning false keeps the inflated menu from being shown.
        return false;
    }
    // endregion

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stop the service gracefully
        Intent stopIntent = new Intent("ch.quadevel.android.christmasradio.audioStreaming.MusicService.action.STOP");
        // Asks the music service to stop when the activity is destroyed.
        startService(createExplicitFromImplicitIntent(MainActivity.this, stopIntent));
        // The stopped broadcast no longer reaches this activity, so the metadata polling ends here.
        songMetaDataHandler.removeCallbacks(songMetaDataRunnable);

        // unregister broadcast receiver
        unregisterReceiver(playbackStartedReceiver);
        // Pairs with the registrations in onCreate.
        unregisterReceiver(playbackPausedReceiver);
    }
}
