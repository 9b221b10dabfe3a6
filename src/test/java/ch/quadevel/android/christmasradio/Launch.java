/*
 * Runs the app through AppHost and, once per second of combined real and app time, prints one line
 * of what the screen shows. Each line has the countdown fields, the child count of the main
 * container, the play button image, whether the last MediaPlayer plays, the artist and track
 * texts, and the first notification's title and text.
 */
package ch.quadevel.android.christmasradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app here, with Robolectric as its host and the radio stand-in as its server, and prints
 * its screen once a second for -Dseconds (default 20). Not part of the test suite: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        MainActivity activity = host.launch().get();
        // Integer.getInteger reads the system property "seconds" and falls back to 20 when it is
        // absent or not a number.
        for (int second = 0; second < Integer.getInteger("seconds", 20); second++) {
            // 100 steps of 10 ms sleep plus 10 ms app time keep app time in step with real time,
            // so network answers arrive on schedule.
            for (int step = 0; step < 100; step++) {
                Thread.sleep(10);
                host.advance(10);
            }
            View button = activity.findViewById(R.id.playPauseButton);
            // Shows the drawable's resource entry name, or "hidden" when the button is not
            // visible.
            String buttonImage = button.getVisibility() != View.VISIBLE ? "hidden"
                    : activity.getResources().getResourceEntryName(AppHost.playPauseImage(activity));
            // Prints the first notification only. While playing, this is the foreground one, its
            // text updated by song changes.
            List<Notification> notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
            System.out.println(String.format("%sd %sh %sm %ss | views %d | button %s | %s | %s - %s | notification: %s",
                    AppHost.text(activity, R.id.daysValueText), AppHost.text(activity, R.id.hoursValueText),
                    AppHost.text(activity, R.id.minutesValueText), AppHost.text(activity, R.id.secondsValueText),
                    ((ViewGroup) activity.findViewById(R.id.mainViewContainer)).getChildCount(), buttonImage,
                    host.lastPlayer != null && host.lastPlayer.isPlaying() ? "playing" : "not playing",
                    AppHost.text(activity, R.id.artistNameText), AppHost.text(activity, R.id.trackNameText),
                    notifications.isEmpty() ? "none" : notifications.get(0).extras.getString(Notification.EXTRA_TITLE)
                            + " - " + notifications.get(0).extras.getString(Notification.EXTRA_TEXT)));
        }
    }
}
