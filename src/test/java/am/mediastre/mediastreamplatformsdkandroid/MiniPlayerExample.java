/*
 * Drives the service from start to stop, as an embedding app would, and prints the notification
 * after each action; it asserts nothing. run configures the service with a callback whose onNext
 * and onPrevious hand over a second song through updatePlayerData. It then creates the service and
 * sends each mini player action in turn through the controller, idling after every step. song and
 * idle are also imported by the service tests, so changing their defaults or timing changes what
 * those tests see.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: plays the embedding app's part, sending the service the actions of the mini player
 * and printing the notification after each step. -Dmedia= and -Dcover= take other files.
 */
@RunWith(RobolectricTestRunner.class)
public class MiniPlayerExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The cover and media system properties replace the bundled files; without them the
        // defaults under src/test/resources are used.
        String cover = Uri.fromFile(new File(System.getProperty("cover", "src/test/resources/cover.png"))).toString();
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.src = Uri.fromFile(new File(System.getProperty("media", "src/test/resources/song.wav"))).toString();
        // A single object that both next and previous pass on, together with the unchanged config,
        // so they refresh the notification data but not the source.
        MediastreamMiniPlayerConfig secondSong = song("Second Song", cover);
        MediastreamPlayerService.setupService(app, config, new FrameLayout(app), new PlayerView(app), song("First Song", cover), false, "account-1", new EventLog() {
            @Override
            public void onNext() {
                MediastreamPlayerService.updatePlayerData(config, secondSong);
            }

            @Override
            public void onPrevious() {
                MediastreamPlayerService.updatePlayerData(config, secondSong);
            }
        });
        // Runs onCreate, which builds the player, after the static setup above.
        ServiceController<MediastreamPlayerService> controller = Robolectric.buildService(MediastreamPlayerService.class).create();
        idle(100);
        for (String action : new String[] {"startforeground", "play", "pause", "next", "previous", "stopforeground"}) {
            // Goes through the controller's startCommand instead of calling onStartCommand, since
            // no return value is needed here.
            controller.withIntent(new Intent(app.getPackageName() + ".action." + action)).startCommand(0, 1);
            idle(0);
            print(action, controller.get());
            // Only play gets 1000 ms of looper time, so the media runs to its end and the reload
            // shows in the next print.
            if (action.equals("play")) {
                idle(1000);
                print("play, after the media ran to its end", controller.get());
            }
        }
    }

    /**
     * The album is fixed and the description derives from the name, so song("First Song", c) gives
     * "About First Song"; the icon is always icon.png and both buttons are on.
     */
    static MediastreamMiniPlayerConfig song(String name, String cover) {
        MediastreamMiniPlayerConfig miniConfig = new MediastreamMiniPlayerConfig();
        miniConfig.songName = name;
        miniConfig.albumName = "An Album";
        miniConfig.description = "About " + name;
        miniConfig.imageUrl = cover;
        miniConfig.imageIconUrl = Uri.fromFile(new File("src/test/resources/icon.png")).toString();
        miniConfig.setStateNext = true;
        miniConfig.setStatePrev = true;
        return miniConfig;
    }

    /**
     * Runs the main looper while the image loader's and the player's threads work in real time.
     * Playback moves on only as the main looper's clock does, by the given milliseconds.
     */
    static void idle(long millis) throws InterruptedException {
        // The clock moves in 50 slices of millis / 50, dropping any remainder: 100 gives 2 ms per
        // slice and 100 ms in all, while anything under 50, such as 30, moves it by 0.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(millis / 50, TimeUnit.MILLISECONDS);
            // Each slice sleeps 10 ms, 500 ms of real time per call, so the image loader and the
            // player threads make progress between slices.
            Thread.sleep(10);
        }
    }

    static void print(String step, MediastreamPlayerService service) {
        // Null until a notification has been posted through startForeground.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        if (notification == null) {
            System.out.println(step + ": no notification");
            return;
        }
        StringBuilder actions = new StringBuilder();
        for (Notification.Action action : notification.actions) {
            // "(off)" marks an action without an intent, which is how a disabled previous or next
            // button appears.
            actions.append(action.title).append(action.actionIntent == null ? " (off) " : " ");
        }
        // Inflates the custom big view so the play button's visibility can be read.
        View view = notification.bigContentView.apply(service, null);
        System.out.println(step + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + "; actions: " + actions
                + "; offers " + (view.findViewById(R.id.miniplayer_play).getVisibility() == View.VISIBLE ? "play" : "pause")
                + "; cover " + (notification.getLargeIcon() == null ? "not arrived" : "arrived"));
    }

}
