/*
 * Wraps an ExoPlayer shown in a PlayerView and turns its state, playing and error events into
 * MediastreamPlayerCallback calls, which fire hands to each registered callback. The constructor
 * builds the player, attaches it to the view, registers the listener and loads the config's source
 * paused, and reloadPlayer swaps the source the same way. next and previous leave the media
 * untouched and only notify callbacks, so moving to another source is up to whoever listens.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.content.Context;
import android.os.Handler;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class MediastreamPlayer {

    /** Copied on write, so a callback added while events are delivered does not break the delivery. */
    private final List<MediastreamPlayerCallback> callbacks = new CopyOnWriteArrayList<>();
    private final ExoPlayer player;
    /**
     * Runs posted work on the player's application looper, the thread that also delivers the
     * listener's events.
     */
    private final Handler handler;

    public MediastreamPlayer(Context context, MediastreamPlayerConfig config, FrameLayout container, PlayerView playerView) {

        player = new ExoPlayer.Builder(context).build();
        handler = new Handler(player.getApplicationLooper());
        playerView.setPlayer(player);

        // A view that already has a parent stays where it is, since addView would throw for it.
        if (playerView.getParent() == null) {

            container.addView(playerView);

        }

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {

                // Reached after every load, so each reload yields another onReady; buffering and
                // idle states fire nothing.
                if (state == Player.STATE_READY) {
                    fire(MediastreamPlayerCallback::onReady);
                } else if (state == Player.STATE_ENDED) {
                    fire(MediastreamPlayerCallback::onEnd);
                }

            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {

                // Follows the actual playing flag, so reaching the end also gives onPause,
                // arriving after onEnd.
                fire(isPlaying ? MediastreamPlayerCallback::onPlay : MediastreamPlayerCallback::onPause);

            }

            @Override
            public void onPlayerError(PlaybackException error) {

                // A Throwable's message can be null, and that null reaches onError as is.
                fire(callback -> callback.onError(error.getMessage()));

            }
        });

        // Preparation completes later on the looper, so a callback added right after construction
        // still gets the first onReady.
        load(config);

    }

    /** Loads the media from its start, prepared and paused. */
    private void load(MediastreamPlayerConfig config) {

        player.setMediaItem(MediaItem.fromUri(config.src));
        player.setPlayWhenReady(false);
        player.prepare();

    }

    /**
     * Replaces the current media with the config's. Callbacks get onNewSourceAdded after this
     * returns.
     */
    public void reloadPlayer(MediastreamPlayerConfig config) {

        load(config);
        // Queued on the same looper as the player's events, so it reaches callbacks before the new
        // source's onReady.
        handler.post(() -> fire(MediastreamPlayerCallback::onNewSourceAdded));

    }

    /** Tells every callback, in the order they were added. */
    private void fire(Consumer<MediastreamPlayerCallback> event) {

        // A callback that throws stops delivery to the callbacks after it.
        for (MediastreamPlayerCallback callback : callbacks) {
            event.accept(callback);
        }

    }

    public void addPlayerCallback(MediastreamPlayerCallback callback) {

        // No duplicate check and no removal: a callback added twice hears every event twice.
        callbacks.add(callback);

    }

    public void play() {

        player.play();

    }

    public void pause() {

        player.pause();

    }

    /** The player holds one source: the caller hands the next one in with reloadPlayer. */
    public void next() {

        fire(MediastreamPlayerCallback::onNext);

    }

    public void previous() {

        fire(MediastreamPlayerCallback::onPrevious);

    }

}
