package com.calteto.kcentinelad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calteto.kcentinelad.PlayerElements.MusicPlayer;
import com.calteto.kcentinelad.Services.PlayerService;

import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Android's part as host, which Robolectric leaves to its caller: starts the station stand-in
 * (stubs/StationServer.java), launches the app from its launcher intent, starts the app's
 * activities and destroys finished ones, binds PlayerService and hands it each start request,
 * and runs the main looper in step with real time (the player, Volley and Glide use real threads).
 */
public class AppHost {
    /**
     * Static, so every AppHost in this JVM shares one station process. The shutdown hook is its
     * only teardown.
     */
    private static Process station;
    public final Application app = RuntimeEnvironment.getApplication();
    public final PlayerService service;
    /** Activities the app asked for outside itself: share, WhatsApp, home. */
    public final List<Intent> outside = new ArrayList<>();
    /** The app's activities in the order they were opened. */
    public final List<String> opened = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private int startId;

    public AppHost() {
        startStation();
        // the device's headset state, which registering for it hands over at once
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        service = Robolectric.buildService(PlayerService.class).create().get();
        // The app's bindService calls get this same instance's binder, so the app and the tests
        // drive one PlayerService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(null));
    }

    private void startStation() {
        int port = Integer.parseInt(app.getString(R.string.radio_port));
        try {
            if (station == null) {
                station = new ProcessBuilder("java", "stubs/StationServer.java", String.valueOf(port), "15").inheritIO().start();
                Runtime.getRuntime().addShutdownHook(new Thread(station::destroy));
            }
            // Tries to connect up to 101 times, 100 ms apart, which is about 10 s. A successful
            // connection is closed at once.
            for (int i = 0; ; i++) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    return;
                } catch (Exception notYet) {
                    if (i == 100) throw new IllegalStateException("the station stand-in did not start", notYet);
                    Thread.sleep(100);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the app as the launcher does and runs it until MainActivity shows. */
    public MainActivity launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The launcher opens SplashActivity, then LogoActivity, which waits 1500 ms of looper time
        // before opening MainActivity.
        runUntil(() -> main() != null, 10);
        return main();
    }

    public MainActivity main() {
        for (ActivityController<? extends Activity> controller : activities) {
            // Finishing activities are skipped, so this returns null once the app closes itself;
            // the run loops use that as their stop signal.
            if (controller.get() instanceof MainActivity && !controller.get().isFinishing()) return (MainActivity) controller.get();
        }
        return null;
    }

    private void start(Intent intent) {
        for (ActivityController<? extends Activity> controller : activities) {
            // Acts like FLAG_ACTIVITY_SINGLE_TOP: only when the topmost activity has the requested
            // class does it get onNewIntent instead of a new instance.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && controller == activities.get(activities.size() - 1)
                    && controller.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                opened.add("the same " + controller.get().getClass().getSimpleName());
                controller.newIntent(intent);
                return;
            }
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            opened.add(type.getSimpleName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            // what the window manager tells a window that is on screen
            ReflectionHelpers.callInstanceMethod(controller.get().getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                    ClassParameter.from(boolean.class, true));
            activities.add(controller);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** About 100 ms of the app's time: the main looper, then the requests it made. */
    public void step(long realMillis) {
        try {
            // The real sleep lets the player, Volley and Glide threads make progress. The looper
            // then always advances 100 ms, so step(20) moves app time five times faster than the
            // wall clock.
            Thread.sleep(realMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Implicit intents such as share, chat or home have no component and are recorded, not
            // started.
            if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                start(intent);
            } else {
                outside.add(intent);
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Start ids count up from 1 per host, as the system numbers them.
            service.onStartCommand(intent, 0, ++startId);
        }
        // destroy() returns the controller, which is never null, so the && only makes teardown run
        // for finishing activities before they are removed.
        activities.removeIf(controller -> controller.get().isFinishing() && controller.pause().stop().destroy() != null);
    }

    /** Steps until done says so; fails after that many seconds. */
    public void runUntil(BooleanSupplier done, int seconds) {
        // done is checked before each step and the deadline only between steps, so a run can
        // overshoot by one step.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !done.getAsBoolean(); step(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not reached in " + seconds + " s");
        }
    }

    /** Steps for that many seconds, whatever happens. */
    public void runFor(double seconds) {
        for (long end = System.currentTimeMillis() + (long) (seconds * 1000); System.currentTimeMillis() < end; ) step(20);
    }

    public Notification notification() {
        // Returns null once notification 1 has been cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** What notification 1 shows: title, text and picture, or null. */
    public String notificationText() {
        return notificationText(notification());
    }

    public String notificationText(Notification notification) {
        if (notification == null) return null;
        // Reads what the notification's custom RemoteViews layout displays, so it needs
        // contentView to be set.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(R.id.tv_notif_title)).getText() + " / " + ((TextView) view.findViewById(R.id.tv_notif_info)).getText()
                + " / " + picture((ImageView) view.findViewById(R.id.img_notif_art));
    }

    public String button() {
        return picture(MainActivity.BtnPlayStop);
    }

    /** The drawable resource an image view shows, or "image" for a loaded picture. */
    public String picture(ImageView view) {
        // Ids of 0 or below mean the drawable was not created from a resource, such as a bitmap
        // loaded at run time.
        int id = view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
        return id > 0 ? app.getResources().getResourceEntryName(id) : view.getDrawable() == null ? "none" : "image";
    }

    /** Stops what plays, and clears the app's static state for the next run. */
    public void close() {
        service.stopMediaPlayer();
        service.onDestroy();
        // Stopping the queue ends its dispatcher threads. MetadataTest counts those threads, so
        // queues left over from earlier tests would change the count.
        if (PlayerService.metaDataQueue != null) PlayerService.metaDataQueue.stop();
        PlayerService.metaDataQueue = null;
        PlayerService.nManager = null;
        MusicPlayer.isStarted = false;
        MusicPlayer.setIsWorking(true);
        MusicPlayer.setTrackTitle("");
        MusicPlayer.setArtistName("");
        MusicPlayer.setCoverURL(null);
        MainActivity.lastTrack = "init";
        MainActivity.lastCover = "init";
        // Activities are torn down last, after the service has stopped playback.
        for (ActivityController<? extends Activity> controller : activities) controller.pause().stop().destroy();
    }
}
