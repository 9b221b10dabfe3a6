/*
 * Exercises MainActivity and MusicService together under Robolectric. Each test gets a fresh
 * AppHost, which serves the radio files and hands started service intents to MusicService. The
 * tests cover the launch screen, the welcome dialog, the countdown in two locales, the snow,
 * playback and its errors, the play button, song metadata, the volume screen, and what happens
 * when the app closes. Helpers turn the countdown texts into seconds, compute the expected value
 * from the clock, and read the newest dialog's message.
 */
package ch.quadevel.android.christmasradio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.quadevel.android.christmasradio.dataFetching.RadioAddressFetcherAsyncTask;
import ch.quadevel.android.christmasradio.dataFetching.SongMetaDataContainer;
import ch.quadevel.android.christmasradio.dataFetching.SongMetaDataFetcherAsyncTask;
import ch.quadevel.android.christmasradio.fragments.VolumeChangerFragment;
import ch.quadevel.android.christmasradio.snowflakes.Snowflake;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The address expected as the player's data source once MainActivity has fetched the stream
     * address.
     */
    private static final String STREAM = "http://radio.example/christmas/stream";

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    /**
     * A playing player is not enough; the wait also needs the enabled button, which shows that the
     * screen has taken the started state.
     */
    private ActivityController<MainActivity> launchAndWaitForPlayback() throws InterruptedException {
        ActivityController<MainActivity> controller = host.launch();
        host.waitFor(() -> host.lastPlayer != null && host.lastPlayer.isPlaying()
                && controller.get().findViewById(R.id.playPauseButton).isEnabled());
        return controller;
    }

    /**
     * ((d*24+h)*60+m)*60+s; for example, 1d 2h 3m 4s gives (26*60+3)*60+4 = 93784.
     */
    private static long countdownSeconds(MainActivity activity) {
        return ((Long.parseLong(AppHost.text(activity, R.id.daysValueText)) * 24
                + Long.parseLong(AppHost.text(activity, R.id.hoursValueText))) * 60
                + Long.parseLong(AppHost.text(activity, R.id.minutesValueText))) * 60
                + Long.parseLong(AppHost.text(activity, R.id.secondsValueText));
    }

    /**
     * Uses this year's December date at the given hour, or next year's if that moment has passed;
     * on December 26, for example, the target is next year's December 25.
     */
    private static int secondsUntil(int day, int hour) {
        DateTime now = new DateTime();
        DateTime target = new DateTime(now.getYear(), 12, day, hour, 0, 0);
        return Seconds.secondsBetween(now, target.isBefore(now) ? target.plusYears(1) : target).getSeconds();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startsFromTheLauncherWithItsScreenAndMenu() {
        Intent launchIntent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // The launcher entry must resolve to MainActivity.
        assertEquals(MainActivity.class.getName(), launchIntent.getComponent().getClassName());

        MainActivity activity = host.launch().get();
        assertNotNull(activity.findViewById(R.id.mainViewContainer));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bufferingText).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.playPauseButton).getVisibility());
        // Inflating the options menu into a popup's menu only has to succeed without throwing.
        PopupMenu popup = new PopupMenu(activity, activity.findViewById(R.id.volumeButton));
        activity.onCreateOptionsMenu(popup.getMenu());
    }

    @Test
    public void welcomeShowsOnTheFirstLaunchOnly() {
        host.launch();
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        assertEquals(host.app.getString(R.string.firstAppLaunchMessage), dialogMessage());

        host.launch();
        // The same dialog object is still the latest, so the second launch showed no welcome.
        assertSame(welcome, ShadowDialog.getLatestDialog());
    }

    @Test
    public void countdownTicksEverySecondWhileResumed() throws Exception {
        // The US locale sets the target to December 25 at 12:00; the tolerance of 1 second covers
        // clock reads that fall on different sides of a second.
        Locale.setDefault(Locale.US);
        ActivityController<MainActivity> controller = host.launch();
        long shown = countdownSeconds(controller.get());
        assertEquals(secondsUntil(25, 12), shown, 1);

        // The real sleep plus one second of app time let a tick run and yield a lower value.
        Thread.sleep(1100);
        host.advance(1000);
        long ticked = countdownSeconds(controller.get());
        assertTrue(ticked < shown);

        // While paused, neither real nor app time may change the shown value, so the ticking must
        // have stopped.
        controller.pause();
        Thread.sleep(1100);
        host.advance(3000);
        assertEquals(ticked, countdownSeconds(controller.get()));
    }

    @Test
    public void countdownOutsideTheUsTargetsChristmasEveAtFour() {
        // Outside the US the target is December 24 at 16:00.
        Locale.setDefault(Locale.GERMANY);
        assertEquals(secondsUntil(24, 16), countdownSeconds(host.launch().get()), 1);
    }

    @Test
    public void snowFallsInSetsOfTwentyUpToThirtySetsUntilStopped() {
        ActivityController<MainActivity> controller = host.launch();
        ViewGroup container = controller.get().findViewById(R.id.mainViewContainer);
        // 20 flakes at launch and 40 after 1.5 s; after a further minute the count stops at 600,
        // which is 30 sets of 20.
        assertEquals(20, snowflakes(container));
        host.advance(1500);
        assertEquals(40, snowflakes(container));
        host.advance(60000);
        assertEquals(600, snowflakes(container));

        // Stopping the screen must remove every flake within 1.5 s.
        controller.pause().stop();
        host.advance(1500);
        assertEquals(0, snowflakes(container));
    }

    private static int snowflakes(ViewGroup container) {
        int count = 0;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof Snowflake) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void streamAddressFromTheRadioPlaysInMusicService() throws Exception {
        MainActivity activity = launchAndWaitForPlayback().get();

        // The player got the fetched address, and MusicService went foreground in onPrepared.
        assertEquals(DataSource.toDataSource(STREAM), shadowOf(host.lastPlayer).getDataSource());
        assertNotNull(shadowOf(host.service.get()).getLastForegroundNotification());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playPauseButton).getVisibility());
        assertEquals(R.drawable.btn_stop, AppHost.playPauseImage(activity));
    }

    @Test
    public void emptyOrFailedStreamAddressShowsTheErrorAndStartsNothing() throws Exception {
        MainActivity activity = launchAndWaitForPlayback().get();
        String unableToStart = host.app.getString(R.string.unableToStartStream);

        // Calling the address callback directly with an empty string must show the error and start
        // no service intent.
        activity.radioStreamAddressRetrieved("");
        assertEquals(unableToStart, dialogMessage());
        assertNull(shadowOf(host.app).getNextStartedService());

        ShadowDialog.getLatestDialog().dismiss();
        // A fetch of a missing file must end the same way, seen once its dialog appears.
        new RadioAddressFetcherAsyncTask(activity).execute("http://radio.example/christmas/missing.txt");
        host.waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals(unableToStart, dialogMessage());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void playPauseButtonStopsAndRestartsTheStream() throws Exception {
        MainActivity activity = launchAndWaitForPlayback().get();
        View button = activity.findViewById(R.id.playPauseButton);

        // The button stays disabled until MusicService broadcasts the stop; by then the released
        // player is in END.
        button.performClick();
        assertFalse(button.isEnabled());
        host.waitFor(button::isEnabled);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(host.lastPlayer).getState());
        assertEquals(R.drawable.btn_play, AppHost.playPauseImage(activity));

        // A second click shows the buffering text again and plays a new player with the same
        // address.
        button.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bufferingText).getVisibility());
        host.waitFor(() -> button.isEnabled() && host.lastPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(STREAM), shadowOf(host.lastPlayer).getDataSource());
        assertEquals(R.drawable.btn_stop, AppHost.playPauseImage(activity));
    }

    @Test
    public void songNowPlayingShowsOnScreenAndInTheNotification() throws Exception {
        MainActivity activity = launchAndWaitForPlayback().get();
        String[] song;
        // The first playlist line is read straight from the server and split into artist and track
        // at " - ".
        try (Scanner playlist = new Scanner(new URL("http://radio.example/christmas/playlist.php").openStream(), "UTF-8")) {
            song = playlist.nextLine().split(" - ");
        }

        host.waitFor(() -> AppHost.text(activity, R.id.trackNameText).equals(song[1]));
        assertEquals(song[0], AppHost.text(activity, R.id.artistNameText));
        assertEquals(View.GONE, activity.findViewById(R.id.bufferingText).getVisibility());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The foreground notification was replaced through notify with the same id, so its title
        // is the artist and its text the track.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(song[0], notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(song[1], notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void songTextSplitsAtTheFirstSeparatorOrIsAllTrack() throws Exception {
        // Only the first separator splits: "Artist - Title - Live" gives "Artist" and "Title", and
        // a line without one gives an empty artist and the whole line as track.
        SongMetaDataContainer song = fetchSong("Artist - Title - Live");
        assertEquals("Artist", song.getArtistName());
        assertEquals("Title", song.getTrackName());

        song = fetchSong("Silent Night");
        assertEquals("", song.getArtistName());
        assertEquals("Silent Night", song.getTrackName());
    }

    private SongMetaDataContainer fetchSong(String playlistLine) throws Exception {
        File folder = temporaryFolder.newFolder();
        // Each call gets its own folder with a one-line playlist, plus a copy of the stream file,
        // served on port 0, which picks any free port.
        Files.write(new File(folder, "playlist.txt").toPath(), ("60 " + playlistLine).getBytes(StandardCharsets.UTF_8));
        Files.copy(new File("stubs/radio/stream.wav").toPath(), new File(folder, "stream.wav").toPath());
        HttpServer server = RadioServer.start(folder, 0);
        try {
            AtomicReference<SongMetaDataContainer> result = new AtomicReference<>();
            // The AtomicReference holds the callback's result for the waiting loop to see.
            new SongMetaDataFetcherAsyncTask(result::set)
                    .execute("http://localhost:" + server.getAddress().getPort() + "/christmas/playlist.php");
            host.waitFor(() -> result.get() != null);
            return result.get();
        } finally {
            // Stopped in finally, so a failed wait does not leave the server running.
            server.stop(0);
        }
    }

    @Test
    public void volumeButtonOpensAControlOfTheMusicVolume() {
        MainActivity activity = host.launch().get();
        activity.findViewById(R.id.volumeButton).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VolumeChangerFragment.class.getName(), started.getComponent().getClassName());

        VolumeChangerFragment volume = Robolectric.buildActivity(VolumeChangerFragment.class, started).setup().get();
        SeekBar bar = volume.findViewById(R.id.volumeSeekBar);
        AudioManager audioManager = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        assertEquals(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), bar.getProgress());
        // Picks 3, or 4 when the bar is already at 3, so the setting always changes before it is
        // compared with the stream volume.
        bar.setProgress(bar.getProgress() == 3 ? 4 : 3);
        assertEquals(bar.getProgress(), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void closingTheAppEndsPlaybackAndTheService() throws Exception {
        ActivityController<MainActivity> controller = launchAndWaitForPlayback();
        // Closing the screen starts service intents that, once delivered, stop MusicService; the
        // host then destroys it and clears its field.
        controller.pause().stop().destroy();
        host.deliverStartedServices();
        assertNull(host.service);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(host.lastPlayer).getState());
        // nothing of the closed screen stays scheduled, such as the song polling
        host.advance(16000);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
