/*
 * Runs radio playback as a started and bound service. Each start command may rebuild a single
 * ExoPlayer for the Shoutcast stream, then plays, stops, or stops and leaves the foreground,
 * depending on the intent action. The player's state listener drives the main screen's play/stop
 * button, the foreground notification and the bound client's timers. Track metadata is fetched
 * through a shared Volley queue, written into MusicPlayer's static fields and pushed to the
 * screen, while updateNotification redraws notification id 1 with song and cover. Player, queue
 * and notification manager are static, so the static helpers and other classes reach the same
 * instances.
 */
package com.calteto.kcentinelad.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.NotificationTarget;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.calteto.kcentinelad.Conf.Constants;
import com.calteto.kcentinelad.MainActivity;
import com.calteto.kcentinelad.PlayerElements.MusicPlayer;
import com.calteto.kcentinelad.R;
import com.calteto.kcentinelad.Receivers.HeadsetReceiver;

import java.util.Arrays;

import org.json.JSONObject;

public class PlayerService extends Service {
    private final IBinder binder = new LocalBinder();
    private static String streamUrl;
    private ExoTrackSelection.Factory trackSelectionFactory;
    private TrackSelector trackSelector;
    private BandwidthMeter bandwidthMeter;
    private RenderersFactory renderersFactory;
    private DataSource.Factory dataSourceFactory;
    private ExtractorsFactory extractorsFactory;
    private MediaSource mediaSource;
    private Handler mainHandler;
    private LoadControl loadControl;
    public static final String CHANNEL_ID = "ForegroundServiceChannel";
    /**
     * Static so the static updateNotification can post, and closeNotification cancel, the same id
     * 1; set in onCreate and again on each updateNotification.
     */
    public static NotificationManager nManager;
    private static NotificationTarget notificationTarget;
    /**
     * Only one player exists at a time: initPlayer2 releases the previous instance before building
     * another, and onDestroy releases and clears it.
     */
    public static SimpleExoPlayer player2;

    Handler handler;
    /**
     * Supplied by a bound client through LocalBinder and null until then, so every call through it
     * is guarded.
     */
    private ServiceCallbacks serviceCallbacks;
    NotificationManager manager;
    /**
     * Replaced by each UpdateMetaData call, so a Volley response interrupts whichever thread was
     * started last.
     */
    public static Thread metaDataThread;
    public static RequestQueue metaDataQueue;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setCallbacks(ServiceCallbacks callbacks) {
        serviceCallbacks = callbacks;
    }
    @Override
    public void onCreate() {
        handler = new Handler();
        super.onCreate();
        nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // ACTION_HEADSET_PLUG only reaches receivers registered in code
        registerReceiver(new HeadsetReceiver(), new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

         try {
             // MusicPlayer.play() sets isStarted before sending its intent and
             // MusicPlayer.stopMediaPlayer clears it. A start action therefore rebuilds the player
             // here first, while a stop action finds it false and keeps the current player so it
             // can be stopped. The URL is read from Constants on every rebuild.
             if (MusicPlayer.isStarted) {
                 String streamURL = Constants.SHOUTCAST_URL(this);
                 Log.i("Player URL", streamURL);
                 initPlayer2(Constants.SHOUTCAST_URL(this));
             }
             // After a sticky restart the intent is null; the resulting NullPointerException lands
             // in the outer catch, so no action runs.
             if (intent.getAction() != null) {
                 switch (intent.getAction()) {
                     case "com.nkdroid.alertdialog.action.startforeground":
                         try {
                             play();
                         } catch (Exception e) {
                             Log.e("Player", Arrays.toString(e.getStackTrace()));
                         }
                         break;
                     // Full shutdown: besides stopping playback, stopSelf ends the service, which
                     // runs onDestroy and releases the player.
                     case "com.nkdroid.alertdialog.action.stopforeground":
                         stopMediaPlayer();
                         stopForeground(true);
                         stopSelf();
                         break;
                     // Stops playback and removes the notification but keeps the service running,
                     // so the next play reuses it.
                     case "com.nkdroid.alertdialog.action.stopforegroundplayer":
                         stopMediaPlayer();
                         closeNotification();
                         stopForeground(true);
                         break;
                 }
             }
         } catch (Exception e){
            e.getStackTrace();
         }
        // Lets the system recreate the service after it has been killed.
        return START_STICKY;
    }
    /**
     * Releases player2 and replaces it with a newly prepared instance for url. Playback starts
     * only when play() sets playWhenReady.
     */
    private void initPlayer2(String url) {
        // Releasing first frees the old player's decoder and network resources; without it each
        // play would leave a live player behind.
        if (player2 != null) {
            player2.release();
        }
        streamUrl = url;
        renderersFactory = new DefaultRenderersFactory(getApplicationContext());
        bandwidthMeter = new DefaultBandwidthMeter();
        trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        loadControl = new DefaultLoadControl();
        // Built on the thread running onStartCommand, the service's main thread, so listener
        // callbacks arrive there and can touch MainActivity's views directly.
        player2 = new SimpleExoPlayer.Builder(PlayerService.this, renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
        player2.addListener(new Player.EventListener() {

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                Log.i("Player", "onTimelineChanged");
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                Log.i("Player", "Nuevo Track");
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Log.i("Player", "Loading: " + isLoading);
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.v("Estate", String.valueOf(playbackState));
                // READY means enough of the stream is buffered: the button turns to stop, the
                // foreground notification is posted and the client's chronometer starts. READY can
                // come again after rebuffering, which posts the notification again.
                if (playbackState == Player.STATE_READY) {
                    MusicPlayer.isStarted = true;
                    MainActivity.BtnPlayStop.setImageDrawable(getDrawable(R.drawable.ic_stop));
                    MainActivity.BtnPlayStop.setEnabled(true);
                    showNotification(getResources().getString(R.string.radio_name), getResources().getString(R.string.radio_slogan));
                    MainActivity.coverImage.setImageDrawable(getDrawable(R.drawable.logo));
                    if (serviceCallbacks!=null){
                        serviceCallbacks.StartChronom();
                    }

                }
                // IDLE follows both player2.stop() in stopMediaPlayer and a playback error, so
                // either route resets the button, the metadata and the chronometer, and sets
                // lastTrack and lastCover back to "init".
                if (playbackState == Player.STATE_IDLE) {
                    MusicPlayer.isStarted = false;
                    MainActivity.BtnPlayStop.setImageDrawable(getDrawable(R.drawable.ic_play));
                    MainActivity.BtnPlayStop.setEnabled(true);
                    MainActivity.lastTrack = "init";
                    MainActivity.lastCover = "init";
                    ClearMetaData();
                    MainActivity.SetNoMetadata(getApplicationContext(), true);
                    if (serviceCallbacks!=null){
                        serviceCallbacks.StopChronom();
                    }

                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Only logged; the IDLE transition that comes with an error is what resets the UI.
                Log.e("Error de Player", "Error: " + error.getMessage());
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }
        });

        // The second argument is the HTTP user agent sent with stream requests.
        dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), "ExoplayerDemo");
        extractorsFactory = new DefaultExtractorsFactory();
        mainHandler = new Handler();
        // Treats the URL as one continuous stream with no manifest; prepare starts buffering, but
        // audio waits for play().
        mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(streamUrl)));
        player2.prepare(mediaSource);
    }

    /**
     * Uses nulls rather than empty strings, so readers of MusicPlayer's getters see null after a
     * stop until the next successful metadata fetch.
     */
    private void ClearMetaData(){
        MusicPlayer.setCoverURL(null);
        MusicPlayer.setTrackTitle(null);
        MusicPlayer.setArtistName(null);

    }
    /**
     * Needs player2 already built; the start action calls this right after the rebuild, and the
     * bound client is told to start its metadata timer.
     */
    public void play() {

        player2.setPlayWhenReady(true);
        if (serviceCallbacks!=null){
            serviceCallbacks.TimerMetadata();
        }
    }
    /**
     * Only API 26 and later have channels; IMPORTANCE_LOW keeps the ongoing notification silent,
     * and creating the same channel again on each showNotification still leaves one channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_ID,
                    NotificationManager.IMPORTANCE_LOW
            );
            manager = getSystemService(NotificationManager.class);
            serviceChannel.setDescription("Notificacion sin sonido");
            serviceChannel.enableLights(false);
            serviceChannel.setLightColor(Color.BLUE);
            serviceChannel.enableVibration(false);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * startForeground with id 1 keeps the service in the foreground while streaming;
     * updateNotification and closeNotification use the same id, so they replace or remove this
     * one. The layout shows the station name and slogan with the progress image until a metadata
     * update redraws it.
     */
    public void showNotification(String artist, String track) {
        createNotificationChannel();
        Log.v("Notificacion", "Se lanzo!");

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        RemoteViews broadcastLayout = new RemoteViews(getPackageName(), R.layout.notificacion);
        broadcastLayout.setTextViewText(R.id.tv_notif_title, getText(R.string.radio_name));
        broadcastLayout.setTextViewText(R.id.tv_notif_info, getText(R.string.radio_slogan));
        broadcastLayout.setImageViewResource(R.id.img_notif_art,
                R.drawable.progress);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContent(broadcastLayout)
                .setSmallIcon(R.drawable.ic_stat_transmission4)
                .setContentIntent(pendingIntent)
                .setSound(null)
                .setWhen(0)
                .setOngoing(true);

        mBuilder.setContentIntent(pendingIntent);
        Notification notification = mBuilder.build();
        // FLAG_NO_CLEAR together with setOngoing keeps the user from swiping the notification away
        // while the stream runs.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        startForeground(1, notification);

    }

    /**
     * Reposts notification 1 with the song text, then loads the image at coverUrl. When the
     * image arrives, Glide's NotificationTarget puts it into img_notif_art and notifies id 1
     * again, with corners rounded by 8 px.
     */
    public static void updateNotification(Context context, String songName, String songArtist, String coverUrl) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        RemoteViews broadcastLayout = new RemoteViews(context.getPackageName(), R.layout.notificacion);
        broadcastLayout.setTextViewText(R.id.tv_notif_title, songArtist);
        broadcastLayout.setTextViewText(R.id.tv_notif_info, songName);
        broadcastLayout.setImageViewResource(R.id.img_notif_art,
                R.drawable.progress);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContent(broadcastLayout)
                .setSmallIcon(R.drawable.ic_stat_transmission4)
                .setContentIntent(pendingIntent)
                .setWhen(0)
                .setSound(null)
                .setOngoing(true);
        mBuilder.setContentIntent(pendingIntent);
        Notification notification = mBuilder.build();
        // Taken from the given context, so this static method needs no service instance.
        nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.notify(1, notification);
        notificationTarget = new NotificationTarget(
                context,
                R.id.img_notif_art,
                broadcastLayout,
                notification,
                1);
        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(8));
        Glide.with(context.getApplicationContext()).asBitmap().load(coverUrl).apply(options).into(notificationTarget);

    }
    /**
     * Cancelling id 1 removes both the foreground notification and any copy reposted by
     * updateNotification; stopForeground(true) then takes the service out of the foreground.
     */
    public void closeNotification() {
        nManager.cancel(1);
        stopForeground(true);
        Log.v("NoticicacionServicio", "Notificacion Cerrada");
    }


    /**
     * Stops the client's timers first, then calls player2.stop(), which moves the player to IDLE
     * and triggers the listener's reset. If player2 was never built, stop() throws, the catch
     * swallows it and closeNotification is skipped here; the stopforegroundplayer branch still
     * calls it afterwards.
     */
    public void stopMediaPlayer() {
        try {
            if (serviceCallbacks!=null){
                serviceCallbacks.StopTimerMetadata();
                serviceCallbacks.StopTimerCover();
                serviceCallbacks.StopChronom();
            }

            player2.stop();
            closeNotification();

        } catch (Exception e) {
            e.getMessage();
        }
    }
    /**
     * Posts to the Shoutcast info URL built by Constants and, on success, expects JSON with
     * artist, track, cover and radio_title strings. The setters run in that order, so a response
     * missing, say, cover has already stored artist and track but keeps the old cover and radio
     * name, and never updates the screen. Volley delivers both listeners on the main thread.
     */
    public static void GetMetadata(Context context, String RadioURL, String Port, int Sid, String isSsl) {
        // One queue serves every poll, so its dispatcher threads are started only once.
        if (metaDataQueue == null) {
            metaDataQueue = Volley.newRequestQueue(context);
        }
        String url = Constants.GetShoutcastInfo(context, RadioURL, Port, Sid, isSsl);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            Log.v("WorkArt", obj.getString("artist"));
                            MusicPlayer.setArtistName(obj.getString("artist"));
                            Log.v("WorkArt", obj.getString("track"));
                            MusicPlayer.setTrackTitle(obj.getString("track"));
                            Log.v("WorkArt", obj.getString("cover"));
                            MusicPlayer.setCoverURL(obj.getString("cover"));
                            Log.v("WorkArt", obj.getString("radio_title"));
                            MusicPlayer.setRadioName(obj.getString("radio_title"));
                            MainActivity.setTextMetadata(context, MusicPlayer.getTrackTitle(), MusicPlayer.getArtistName());
                            metaDataThread.interrupt();
                        } catch (Exception error) {
                            Log.v("LastFMERROR", error.getMessage() + url);
                            metaDataThread.interrupt();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure is only logged, leaving the previous metadata in
                // MusicPlayer.
                Log.v("VolleyError", error.toString());
            }
        });
// Add the request to the RequestQueue.
        metaDataQueue.add(stringRequest);

    }
    /**
     * Starts a new thread on each call; it reads the server, port, sid and SSL flag from string
     * resources and enqueues one request. A radio_sid that is not an integer makes parseInt throw,
     * which the catch swallows, so no request is sent.
     */
    public static void UpdateMetaData(Context context) {

        metaDataThread = new Thread() {
            @Override
            public void run() {
                try {
                    GetMetadata(context, context.getString(R.string.radio_server), context.getString(R.string.radio_port), Integer.parseInt(context.getString(R.string.radio_sid)), context.getString(R.string.isSSL));
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        };

        metaDataThread.start();
    }

    @Override
    public void onDestroy() {
        // Setting player2 to null after release lets a later initPlayer2 skip a second release of
        // the same instance.
        super.onDestroy();
        if (player2 != null) {
            player2.release();
            player2 = null;
        }
    }

    /**
     * Hands bound clients this instance so they can register ServiceCallbacks through
     * setCallbacks.
     */
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Implemented by the bound client: play() calls TimerMetadata, the READY and IDLE states call
     * StartChronom and StopChronom, and stopMediaPlayer calls StopTimerMetadata, StopTimerCover
     * and StopChronom.
     */
    public interface ServiceCallbacks {
        void TimerMetadata();

        void StopTimerMetadata();

        void TimerCover();

        void StopTimerCover();

        void StartChronom();

        void StopChronom();

    }
}
