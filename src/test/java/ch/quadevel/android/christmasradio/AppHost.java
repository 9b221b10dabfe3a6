package ch.quadevel.android.christmasradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import ch.quadevel.android.christmasradio.audioStreaming.MusicService;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import radioserver.RadioServer;

/**
 * Hosts the app under Robolectric as Android does: the radio stand-in answers radio.example, the
 * device's MediaPlayer takes any stream, and each service intent the app starts reaches MusicService.
 */
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<MusicService> service;
    public MediaPlayer lastPlayer;
    // one frame: the first one lays out the screen and lets the messages behind it run
    private static final long FRAME = 20;
    private int startId;

    public AppHost() throws IOException {
        try {
            RadioServer.start(new File("stubs/radio"), 80);
        } catch (BindException alreadyRunning) {
            // started by an earlier test of this JVM
        }
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = player);
        // app time passes only when advance() says so, as on a device, not with each frame of the snow
        ShadowChoreographer.setPaused(true);
    }

    /** Starts the app from its launcher entry. */
    public ActivityController<MainActivity> launch() {
        Intent launchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launchIntent).setup();
        advance(FRAME);
        return controller;
    }

    /** The drawable resource that the play/pause button shows. */
    public static int playPauseImage(MainActivity activity) {
        return shadowOf(((ImageButton) activity.findViewById(R.id.playPauseButton)).getDrawable()).getCreatedFromResId();
    }

    /** The text that a TextView of the activity shows. */
    public static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Hands every service intent started since the last call to MusicService, creating it when needed. */
    public void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(MusicService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
    }

    /** Lets app time pass with real time and delivers services until the condition holds, waiting up to 10 s for the radio's answers. */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            advance(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met within 10 s");
        }
    }

    /** Lets the given app time pass, delivering services on the way. */
    public void advance(long millis) {
        // frame by frame: a frame that is due holds back the messages behind it
        for (long passed = 0; passed < millis; passed += FRAME) {
            shadowOf(Looper.getMainLooper()).idleFor(Math.min(FRAME, millis - passed), TimeUnit.MILLISECONDS);
        }
        deliverStartedServices();
    }
}
