/*
 * Robolectric tests that drive MediastreamPlayerService through its start intents and check the
 * notification it posts and the events its player reports. setUp configures the service statically
 * before it exists, create builds it, send delivers one action, and the helpers read the posted
 * notification back through its extras, its actions and its inflated big view. Player and image
 * work run asynchronously, so every step is followed by idle, which advances the main looper and
 * gives the background threads real time. Events are compared as ordered name lists, so the order
 * of player events, reloads and callbacks is itself under test.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static am.mediastre.mediastreamplatformsdkandroid.MiniPlayerExample.idle;
import static am.mediastre.mediastreamplatformsdkandroid.MiniPlayerExample.song;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerServiceTest {

    /**
     * One image serves as the cover for every song built here.
     */
    static final String COVER = Uri.fromFile(new File("src/test/resources/cover.png")).toString();

    Application app = RuntimeEnvironment.getApplication();
    MediastreamPlayerConfig config = new MediastreamPlayerConfig();
    /**
     * Handed to the service by setupService; tests change its fields afterwards, and the changes
     * show once the notification is rebuilt, for example on next.
     */
    MediastreamMiniPlayerConfig miniConfig = song("First Song", COVER);
    FrameLayout container = new FrameLayout(app);
    PlayerView playerView = new PlayerView(app);
    EventLog log = new EventLog();
    /**
     * Assigned by create; send and destroy go through it.
     */
    ServiceController<MediastreamPlayerService> controller;

    @Before
    public void setUp() {
        // the service keeps its player in a static field, which a new process starts without
        ReflectionHelpers.setStaticField(MediastreamPlayerService.class, "msPlayer", null);
        // Set before setupService, but the player reads it only during create, so later changes to
        // this same object still count.
        config.src = Uri.fromFile(new File("src/test/resources/song.wav")).toString();
        // After create, config.accountID holds the account given here, and log receives the
        // player's events.
        MediastreamPlayerService.setupService(app, config, container, playerView, miniConfig, false, "account-1", log);
    }

    MediastreamPlayerService create() throws Exception {
        controller = Robolectric.buildService(MediastreamPlayerService.class).create();
        // 100 ms of looper time lets the player prepare, so onReady is already logged when create
        // returns.
        idle(100);
        return controller.get();
    }

    int send(String action) throws Exception {
        // Calls onStartCommand directly so its return value can be checked; the action is the
        // package name followed by ".action." and the name, such as ".action.play".
        int result = controller.get().onStartCommand(new Intent(app.getPackageName() + ".action." + action), 0, 1);
        // idle(0) runs pending looper work and gives threads real time without moving the looper
        // clock, so playback does not advance.
        idle(0);
        return result;
    }

    Notification notification() {
        // The mini player is notification id 1; this reads null once it has been cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    String title() {
        return notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    View view(int id) {
        // Inflates the custom big view so its children can be inspected as ordinary views.
        return notification().bigContentView.apply(app, null).findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Previous and next: their action icons and whether they have intents, then their icons in the custom view. */
    List<Object> buttons() {
        Notification.Action[] actions = notification().actions;
        // Among the five actions, index 0 is previous and index 3 is next; a disabled button has a
        // null intent.
        return List.of(actions[0].getIcon().getResId(), actions[3].getIcon().getResId(), actions[0].actionIntent != null, actions[3].actionIntent != null,
                shadowOf(((ImageView) view(R.id.miniplayer_previuos)).getDrawable()).getCreatedFromResId(),
                shadowOf(((ImageView) view(R.id.miniplayer_next)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void createBuildsThePlayerForTheAccountAndHoldsAWakeLock() throws Exception {
        // setUp cleared the static player, so none exists before create.
        assertNull(MediastreamPlayerService.getMsPlayer());
        create();
        // The account passed to setupService ends up in the shared config.
        assertEquals("account-1", config.accountID);
        assertNotNull(MediastreamPlayerService.getMsPlayer());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Loading leaves the player paused, so only onReady has arrived.
        assertEquals(List.of("ready"), log.events);
    }

    @Test
    public void startForegroundShowsTheSongInTheMiniPlayer() throws Exception {
        create();
        send("startforeground");
        assertEquals("miniplayer-channel-01", notification().getChannelId());
        assertEquals("First Song", title());
        assertEquals("An Album", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("About First Song", text(R.id.description_song));
        assertEquals(5, notification().actions.length);
        assertNotNull(notification().getLargeIcon());
        assertNotNull(((ImageView) view(R.id.miniplayer_icon_image)).getDrawable());
    }

    @Test
    public void previousAndNextFollowTheirStates() throws Exception {
        // Changed before create so the very first notification is built with both buttons off.
        miniConfig.setStatePrev = false;
        miniConfig.setStateNext = false;
        create();
        send("startforeground");
        // Off means alpha action icons, no intents and gray icons in the custom view.
        assertEquals(List.of(R.drawable.ic_previous_media_alpha, R.drawable.ic_next_media_alpha, false, false,
                R.drawable.ic_previous_notification_gray, R.drawable.ic_next_notification_gray), buttons());
        miniConfig.setStatePrev = true;
        miniConfig.setStateNext = true;
        // next rebuilds the notification from the flags as they are now.
        send("next");
        assertEquals(List.of(R.drawable.ic_previous_notification, R.drawable.ic_next_notification, true, true,
                R.drawable.ic_previous_notification, R.drawable.ic_next_notification), buttons());
    }

    @Test
    public void playAndPauseSwitchTheButtonAndTheCompactView() throws Exception {
        create();
        send("startforeground");
        send("play");
        assertEquals(View.VISIBLE, view(R.id.miniplayer_pause).getVisibility());
        assertEquals(View.GONE, view(R.id.miniplayer_play).getVisibility());
        // While playing, the compact view holds actions 0, 2 and 3; when paused, below, action 1
        // takes the place of 2.
        assertArrayEquals(new int[] {0, 2, 3}, notification().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        send("pause");
        assertEquals(View.GONE, view(R.id.miniplayer_pause).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.miniplayer_play).getVisibility());
        assertArrayEquals(new int[] {0, 1, 3}, notification().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        assertEquals(List.of("ready", "play", "pause"), log.events);
    }

    @Test
    public void nextAndPreviousReachTheCallbacksAndRebuildTheNotification() throws Exception {
        create();
        send("startforeground");
        // Changed between actions so each rebuilt title shows which action rebuilt it.
        miniConfig.songName = "Second Song";
        send("next");
        assertEquals("Second Song", title());
        miniConfig.songName = "Third Song";
        send("previous");
        assertEquals("Third Song", title());
        // EventLog reloads nothing on next or previous, so no new source event appears.
        assertEquals(List.of("ready", "next", "previous"), log.events);
    }

    @Test
    public void atTheEndThePlayerIsReloadedPausedAndTheNotificationRebuiltOnce() throws Exception {
        create();
        send("startforeground");
        send("next");
        send("previous");
        send("play");
        // 1000 ms of looper time lets the media play through to its end.
        idle(1000);
        // Entries 0 to 2 are ready, next and previous; then the end brings a reload that leaves
        // the player paused, followed by new source and the reloaded media's ready.
        assertEquals(List.of("play", "end", "pause", "new source", "ready"), log.events.subList(3, 8));
        // The one end leads to exactly one reload.
        assertEquals(1, Collections.frequency(log.events, "new source"));
        // After the reload the player is paused, so the notification offers play.
        assertEquals(View.VISIBLE, view(R.id.miniplayer_play).getVisibility());
    }

    @Test
    public void updatePlayerDataShowsTheNewSongOnlyOnceTheServiceExists() throws Exception {
        // Sent before the service exists; the first notification below still shows First Song, so
        // this call left nothing behind.
        MediastreamPlayerService.updatePlayerData(config, song("Early Song", COVER));
        create();
        send("startforeground");
        assertEquals("First Song", text(R.id.song_name));
        MediastreamPlayerConfig second = new MediastreamPlayerConfig();
        // Same file under a distinct URI, so the final check can tell which source the player
        // holds.
        second.src = config.src + "?second";
        MediastreamPlayerService.updatePlayerData(second, song("Second Song", COVER));
        // Gives the reload and the notification rebuild looper time.
        idle(100);
        assertEquals("Second Song", text(R.id.song_name));
        // The early update produced no event; the later one gives new source and then the second
        // source's ready.
        assertEquals(List.of("ready", "new source", "ready"), log.events);
        // at the end the player reloads the content given last
        send("play");
        idle(1000);
        // After the end, the reload uses second.src, the source given last, rather than
        // config.src.
        assertEquals(second.src, playerView.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void stopForegroundRemovesTheNotificationAndDestroyReleasesTheWakeLock() throws Exception {
        MediastreamPlayerService service = create();
        send("startforeground");
        send("stopforeground");
        // Cancelled notifications leave the manager, so id 1 reads null.
        assertNull(notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        // Destroying the service releases the wake lock taken in create.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void theBinderGivesTheServiceWhichRepaintsTheNotification() throws Exception {
        MediastreamPlayerService service = create();
        send("startforeground");
        MediastreamPlayerService.MediastreamPlayerBinder binder = (MediastreamPlayerService.MediastreamPlayerBinder) service.onBind(new Intent());
        assertSame(service, binder.getService());
        // Repaints straight away, with no action sent and no idling.
        binder.getService().updateNotification(song("Second Song", COVER));
        assertEquals("Second Song", text(R.id.song_name));
    }

    @Test
    public void unknownActionChangesNothingAndNullIntentIsNotSticky() throws Exception {
        MediastreamPlayerService service = create();
        send("startforeground");
        // An unknown action still answers START_STICKY and leaves the title and the events as they
        // were.
        assertEquals(Service.START_STICKY, send("rewind"));
        assertEquals("First Song", title());
        assertEquals(List.of("ready"), log.events);
        // A null intent answers START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
    }

    @Test
    public void thePlayerPlaysTheMediaInThePlayerViewAndReportsItsEvents() throws Exception {
        create();
        // The view had no parent, so the player added it to the container.
        assertSame(container, playerView.getParent());
        assertNotNull(playerView.getPlayer());
        send("play");
        send("pause");
        send("play");
        idle(1000);
        // Each play and pause comes from the playing flag changing, and the end adds end and then
        // pause.
        assertEquals(List.of("ready", "play", "pause", "play", "end", "pause"), log.events);
    }

    @Test
    public void aMissingMediaFileReachesTheCallbacksAsAnError() throws Exception {
        // Changed after setUp on the shared config object; it still takes effect because the
        // player loads at create.
        config.src = Uri.fromFile(new File("missing.wav")).toString();
        create();
        // Long enough for loading to fail; no ready is logged before the error.
        idle(10000);
        assertEquals(List.of("error"), log.events);
    }

}
