/*
 * Runs a MediastreamPlayer inside an Android service and shows it as a foreground media
 * notification with mini-player controls. setupService must store the context, config, views,
 * account id and callback in static fields before the service is created, because onCreate reads
 * them to build the player. onStartCommand dispatches intent actions: the start-foreground action
 * builds the notification, and the play, pause, next and previous actions are forwarded to the
 * player. The notification buttons send those same intents back to this service, and a player
 * callback registered once keeps the notification's remote view in step with playback. Exceptions
 * are caught and dropped throughout, so a failed step leaves earlier state as it was.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import com.google.android.exoplayer2.ui.PlayerView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * The static fields are shared by the static setup methods, the service instance and the anonymous
 * callbacks, so whatever a call writes is what every later notification rebuild reads.
 */
public class MediastreamPlayerService extends Service {

    /** interface for clients that bind */
    private final IBinder mBinder = new MediastreamPlayerBinder();
    private static Context msContext;
    private static MediastreamPlayerConfig msConfig;
    private static FrameLayout msContainer;
    private static PlayerView msPlayerView;
    /**
     * Written by setupService, updatePlayerData and updateNotification; the notification callbacks
     * always read the latest value from here rather than a copy.
     */
    private static MediastreamMiniPlayerConfig msMiniPlayerConfig;
    private static Boolean msTrackEnable = false;
    private static String msAccountId = "";
    private static MediastreamPlayer msPlayer;
    private static MediastreamPlayerCallback msPlayerCallback;
    private static final String TAG = "MSPlayerService";
    /**
     * Shared between displayNotification and the asynchronous image-load listeners, which rebuild
     * and post it whenever an image arrives.
     */
    private static NotificationCompat.Builder mBuilder;
    private static NotificationManager mNotificationManager;
    private static ImageLoader imageLoader;
    private static RemoteViews miniPlayerView;
    private static MediaSessionCompat mediaSession;

    /**
     * Only stores the values and checks none of them. It must run before the service starts, since
     * onCreate builds the player from these fields; calling it later changes the fields but not a
     * player that already exists.
     */
    public static void setupService(Context context, MediastreamPlayerConfig setConfig, FrameLayout setContainer, PlayerView setPlayerView, MediastreamMiniPlayerConfig setMiniPlayerConfig, Boolean setTrackEnable, String setAccountId, MediastreamPlayerCallback setCallback){

        msContext = context;
        msConfig = setConfig;
        msContainer = setContainer;
        msPlayerView = setPlayerView;
        msMiniPlayerConfig = setMiniPlayerConfig;
        msTrackEnable = setTrackEnable;
        msAccountId = setAccountId;
        msPlayerCallback = setCallback;

    }

    /**
     * The config and the mini player config are stored only after reloadPlayer returns. If it
     * throws, for example before onCreate has built the player, both updates are skipped.
     */
    public static void updatePlayerData(MediastreamPlayerConfig setConfig, MediastreamMiniPlayerConfig setMiniPlayerConfig){

        try {

            msPlayer.reloadPlayer(setConfig);

            msConfig = setConfig;
            msMiniPlayerConfig = setMiniPlayerConfig;

        }catch (Exception e){

        }

    }

    /**
     * Returns null until onCreate has built the player, and stays null if building it threw.
     */
    public static MediastreamPlayer getMsPlayer(){

        try{
            return msPlayer;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Held from onCreate until onDestroy.
     */
    private PowerManager.WakeLock wakeLock;
    @Override
    public void onCreate() {
        try {

            Log.d(TAG, "onCreate");

            super.onCreate();

            // A partial wake lock keeps the CPU running while the screen is off, so playback
            // continues; it is acquired with no timeout and is released only in onDestroy.
            PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,TAG + ":Wakelock");
            wakeLock.acquire();
            Log.d(TAG, "Wakelock acquire");

            Log.d(TAG, "Init Player");

            // Uses the static context from setupService; if that was never set, this throws and
            // the catch skips building the player, leaving msPlayer null.
            ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(msContext);
            ImageLoader.getInstance().init(config.build());
            imageLoader = ImageLoader.getInstance();
            // The account id is copied into the config before the player is constructed, so the
            // player is built with it.
            msConfig.accountID = msAccountId;
            msPlayer = new MediastreamPlayer(msContext, msConfig, msContainer, msPlayerView);

            // Its token is attached to the MediaStyle that the onPlay and onPause callbacks set on
            // the notification.
            mediaSession = new MediaSessionCompat(getApplicationContext(), TAG);


            if(msPlayerCallback != null) {

                msPlayer.addPlayerCallback(msPlayerCallback);

            }
        }catch (Exception e){

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");

        wakeLock.release();
        Log.d(TAG, "Wakelock released");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "onStartCommand");

        try{

            // Every action is the package name plus a suffix. A null intent or null action throws
            // here, and the catch returns START_NOT_STICKY; an action that matches none of the
            // branches still returns START_STICKY.
            if (intent.getAction().equals(getPackageName() + ".action.startforeground")) {

                displayNotification(msMiniPlayerConfig);


            } else if (intent.getAction().equals(getPackageName() + ".action.stopforeground")) {

                // Removes the notification and stops the service, which leads to onDestroy
                // releasing the wake lock.
                stopForeground(true);
                stopSelf();

            } else if (intent.getAction().equals(getPackageName() + ".action.play")) {

                msPlayer.play();

            }else if (intent.getAction().equals(getPackageName() + ".action.pause")) {

                msPlayer.pause();

            }else if (intent.getAction().equals(getPackageName() + ".action.next")) {

                msPlayer.next();

            }else if (intent.getAction().equals(getPackageName() + ".action.previous")) {

                msPlayer.previous();

            }

            return START_STICKY;

        }catch (Exception e){
            return START_NOT_STICKY;
        }


    }

    /**
     * Kept as fields so displayNotification and its callbacks can reuse them across repeated
     * calls.
     */
    PendingIntent ppreviousIntent;
    PendingIntent pplayIntent;
    PendingIntent ppauseIntent;
    PendingIntent ppnextIntent;
    int next, prev, play;
    PendingIntent pendingNext;
    PendingIntent pendingPrev;
    /**
     * Guards against adding the notification callback to the player more than once.
     */
    boolean playerCallbackAdded;

    private void displayNotification(MediastreamMiniPlayerConfig setMiniPlayerConfig) {

        try {

            // A fresh remote view is made on each call; the callbacks reach it through the static
            // field, so they update the newest one.
            miniPlayerView = new RemoteViews(getPackageName(), R.layout.miniplayer_notification);

            int importance = NotificationManager.IMPORTANCE_LOW;
            String NOTIFICATION_CHANNEL_ID = "miniplayer-channel-01";
            String channelName = "miniplayer channel";

            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Notification channels exist only from Android O; the sound is cleared so the
            // low-importance media notification stays silent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);

                notificationChannel.setSound(null, null);

                mNotificationManager.createNotificationChannel(notificationChannel);

            }


            Intent notificationIntent = new Intent(this, getClass());
            notificationIntent.setAction(getPackageName() + ".action.main");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

            // All four service intents use request code 0, but each has a different action, so
            // Android treats them as distinct PendingIntents and none overwrites another's action.
            Intent previousIntent = new Intent(this, MediastreamPlayerService.class);
            previousIntent.setAction(getPackageName() + ".action.previous");
            ppreviousIntent = PendingIntent.getService(this, 0,
                    previousIntent, 0);

            Intent playIntent = new Intent(this, MediastreamPlayerService.class);
            playIntent.setAction(getPackageName() + ".action.play");
            pplayIntent = PendingIntent.getService(this, 0,
                    playIntent, 0);

            Intent pauseIntent = new Intent(this, MediastreamPlayerService.class);
            pauseIntent.setAction(getPackageName() + ".action.pause");
            ppauseIntent = PendingIntent.getService(this, 0,
                    pauseIntent, 0);

            Intent nextIntent = new Intent(this, MediastreamPlayerService.class);
            nextIntent.setAction(getPackageName() + ".action.next");
            ppnextIntent = PendingIntent.getService(this, 0,
                    nextIntent, 0);

            // The remote view's buttons fire the same intents as the actions, which arrive in
            // onStartCommand and are forwarded to the player.
            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_previuos, ppreviousIntent);
            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_next, ppnextIntent);
            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_pause, ppauseIntent);
            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_play, pplayIntent);

            Context context = getApplicationContext();
            mBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setSmallIcon(R.drawable.exo_notification_small_icon);
            mBuilder.setAutoCancel(true);

            

            // Reads the static config rather than the parameter; every caller shown passes
            // msMiniPlayerConfig, so the two are the same object here.
            Log.d("<<<Next", String.valueOf(msMiniPlayerConfig.setStateNext));
            Log.d("<<<Prev", String.valueOf(msMiniPlayerConfig.setStatePrev));

            // An enabled skip uses the normal icon and a disabled one uses the alpha variant.
            if(msMiniPlayerConfig.setStateNext){

                next = R.drawable.ic_next_notification;

            }else {

                next = R.drawable.ic_next_media_alpha;

            }
            if(msMiniPlayerConfig.setStatePrev){

                prev = R.drawable.ic_previous_notification;

            }else {

                prev = R.drawable.ic_previous_media_alpha;

            }

            // A null PendingIntent leaves the action visible but with nothing to send when it is
            // tapped.
            pendingNext = msMiniPlayerConfig.setStateNext ? ppnextIntent : null;
            pendingPrev = msMiniPlayerConfig.setStatePrev ? ppreviousIntent : null;


            // The order sets the action indexes used by MediaStyle: 0 previous, 1 play, 2 pause, 3
            // next, 4 an empty placeholder. So onPlay's compact view (0, 2, 3) shows previous,
            // pause, next, and onPause's (0, 1, 3) shows previous, play, next.
            mBuilder.addAction(prev, "Previous", pendingPrev);
            mBuilder.addAction(R.drawable.ic_play_notification, "Play", pplayIntent);
            mBuilder.addAction(R.drawable.ic_pause_notification, "Pause", ppauseIntent);
            mBuilder.addAction(next, "Next", pendingNext);
            mBuilder.addAction(0, "null", null);

            // The load is asynchronous, so this listener may post before or after
            // updateNotification's own post below.
            imageLoader.loadImage(msMiniPlayerConfig.imageUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    mBuilder.setLargeIcon(loadedImage);
                    miniPlayerView.setImageViewBitmap(R.id.miniplayer_image,loadedImage);
                    // Reusing id 1 replaces the single foreground notification instead of adding
                    // another.
                    startForeground(1, mBuilder.build());

                }
            });



            mBuilder.setContentTitle(setMiniPlayerConfig.songName);
            mBuilder.setContentText(setMiniPlayerConfig.albumName);
            mBuilder.setCustomBigContentView(miniPlayerView);


            // Posts at once with the text and button states, without waiting for any image to
            // load.
            updateNotification(msMiniPlayerConfig);

            // Keeps the notification in step with playback events from the player. Registered once,
            // since this method runs again on every next, previous and end.
            if (playerCallbackAdded) {
                return;
            }
            // Set before the callback is added, so a call made from inside the callbacks returns
            // early and adds nothing.
            playerCallbackAdded = true;
            msPlayer.addPlayerCallback(new MediastreamPlayerCallback() {
                @Override
                public void onReady() {

                }

                @Override
                public void onPlay() {

                    // Shows pause while playing. The style set after the repost takes effect on
                    // the next build, such as an image load or a later update.
                    miniPlayerView.setViewVisibility(R.id.miniplayer_pause, View.VISIBLE);
                    miniPlayerView.setViewVisibility(R.id.miniplayer_play, View.GONE);
                    updateNotification(msMiniPlayerConfig);

                    mBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(0, 2, 3)
                            .setMediaSession(mediaSession.getSessionToken()));


                }

                @Override
                public void onPause() {

                    // Swaps back to the play button; the compact view then uses play (index 1) in
                    // place of pause (index 2).
                    miniPlayerView.setViewVisibility(R.id.miniplayer_pause, View.GONE);
                    miniPlayerView.setViewVisibility(R.id.miniplayer_play, View.VISIBLE);
                    updateNotification(msMiniPlayerConfig);


                    mBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(0, 1, 3)
                            .setMediaSession(mediaSession.getSessionToken()));

                }

                @Override
                public void onFullscreen() {

                }

                @Override
                public void offFullscreen() {

                }

                @Override
                public void onEnd() {

                    // At the end of playback the player is reloaded with the current config and
                    // the whole notification is rebuilt from the latest mini player config.
                    miniPlayerView.setViewVisibility(R.id.miniplayer_pause, View.GONE);
                    miniPlayerView.setViewVisibility(R.id.miniplayer_play, View.VISIBLE);

                    msPlayer.reloadPlayer(msConfig);
                    displayNotification(msMiniPlayerConfig);

                }

                @Override
                public void onError(String error) {

                }

                @Override
                public void onNext() {

                    // Rebuilds with whatever mini player config was stored last, for example by
                    // updatePlayerData.
                    displayNotification(msMiniPlayerConfig);

                }

                @Override
                public void onPrevious() {

                    displayNotification(msMiniPlayerConfig);


                }

                @Override
                public void onNewSourceAdded() {

                    // Refreshes the texts, button images and artwork without rebuilding the
                    // notification or its actions.
                    updateNotification(msMiniPlayerConfig);


                }

                @Override
                public void onLocalSourceAdded() {

                }

                @Override
                public void onAdPlay() {

                }

                @Override
                public void onAdPause() {

                }

                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdResume() {

                }

                @Override
                public void onAdEnded() {

                }

                @Override
                public void onAdError() {

                }
            });


        }catch (Exception e) {

        }
    }

    /**
     * Needs displayNotification to have created miniPlayerView and mBuilder first; before that,
     * the call throws and is silently ignored once the config has been stored. A single call can
     * post the notification up to three times: once at once and once for each image that loads.
     */
    public void updateNotification(MediastreamMiniPlayerConfig setMiniPlayerConfig){

        try {

            msMiniPlayerConfig = setMiniPlayerConfig;

            miniPlayerView.setTextViewText(R.id.song_name, setMiniPlayerConfig.songName);
            miniPlayerView.setTextViewText(R.id.album_name, setMiniPlayerConfig.albumName);
            miniPlayerView.setTextViewText(R.id.description_song, setMiniPlayerConfig.description);


            // The remote view's own buttons use gray drawables when skipping is disabled, while
            // the notification actions use the alpha variants.
            if(msMiniPlayerConfig.setStateNext){

                miniPlayerView.setImageViewResource(R.id.miniplayer_next, R.drawable.ic_next_notification);

            }else {

                miniPlayerView.setImageViewResource(R.id.miniplayer_next, R.drawable.ic_next_notification_gray);
            }

            if(msMiniPlayerConfig.setStatePrev){

                miniPlayerView.setImageViewResource(R.id.miniplayer_previuos, R.drawable.ic_previous_notification);

            }else {

                miniPlayerView.setImageViewResource(R.id.miniplayer_previuos, R.drawable.ic_previous_notification_gray);

            }


            // The small icon image and the large artwork load separately, and each one reposts the
            // notification when it arrives.
            imageLoader.loadImage(msMiniPlayerConfig.imageIconUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    miniPlayerView.setImageViewBitmap(R.id.miniplayer_icon_image,loadedImage);
                    startForeground(1, mBuilder.build());

                }
            });

            imageLoader.loadImage(msMiniPlayerConfig.imageUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    mBuilder.setLargeIcon(loadedImage);
                    miniPlayerView.setImageViewBitmap(R.id.miniplayer_image,loadedImage);
                    startForeground(1, mBuilder.build());

                }
            });

            // Posts at once so the new text appears without waiting for either image.
            startForeground(1, mBuilder.build());

        }catch (Exception e){

        }

    }

    /** Called when a client is binding to the service with bindService() */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The same binder instance is returned for every bind.
        return mBinder;
    }

    /**
     * Lets clients in the same process reach the running service instance; getService is
     * package-private.
     */
    public class MediastreamPlayerBinder extends Binder {
        MediastreamPlayerService getService() {
            // Return this instance so clients can call public methods
            return MediastreamPlayerService.this;
        }
    }

}
