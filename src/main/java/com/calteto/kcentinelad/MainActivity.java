/*
 * Runs the radio player screen and keeps it in step with playback. onStart binds to PlayerService,
 * and once the service connects this activity registers itself as the service's callbacks;
 * playback itself goes through the static MusicPlayer. The title, track, cover and background
 * views are kept in static fields so that the static SetNoMetadata and setTextMetadata can refresh
 * them with only a Context. playStop either starts the stream and the cover timer, or stops it and
 * restores the station's default look. A phone-state listener mutes the player during calls and
 * restores the saved volume afterward.
 */
package com.calteto.kcentinelad;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.calteto.kcentinelad.Conf.Constants;
import com.calteto.kcentinelad.PlayerElements.MusicPlayer;
import com.calteto.kcentinelad.Services.PlayerService;
import com.calteto.kcentinelad.Utils.Connectivity;
import com.calteto.kcentinelad.Utils.ExitDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.glide.transformations.BlurTransformation;

public class MainActivity extends AppCompatActivity implements PlayerService.ServiceCallbacks {
    /**
     * lastTrack is the track title whose cover was last loaded; "init" means no cover has been
     * loaded yet, and CloseApp sets it back so the first track after a restart always reloads its
     * cover.
     */
    public static String lastTrack = "init", lastCover = "init";
    /**
     * These static views are filled in onCreate, and the static methods below dereference them, so
     * those methods must not run before onCreate has run.
     */
    public static ImageView ImageBg;
    public static ImageButton BtnPlayStop, BtnWhatsapp;
    public static CircleImageView coverImage;
    private PlayerService myService;
    public static TextView radioTitle;
    public static TextView radioTrack;
    private TelephonyManager mTelephonyMgr;
    private URL url = null;
    private boolean bound = false;
    private Connectivity connectivity;
    /**
     * currentvolume holds the volume saved when a call starts; it stays 0 until the first call,
     * which lets the IDLE branch tell a real call end from the initial IDLE event.
     */
    float currentvolume;
    private Chronometer chronometer;
    /**
     * In the resume branch, elapsedTime stands in for the clock and is advanced by 1000 on each
     * tick; resume is only ever set false in this class.
     */
    long elapsedTime;
    Boolean resume = false;
    String TAG = "TAG";
    private Timer myTimer;
    private Timer myTimerCover;

    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingnumber)
        {
            // Calls are handled only while the player is started; otherwise the listener passes
            // straight to the super call.
            if (MusicPlayer.isStarted()){
                if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    // The current volume is saved before muting so IDLE can restore it. OFFHOOK
                    // after RINGING finds the stream already muted and keeps the saved volume.
                    if (PlayerService.player2.getVolume() > 0) {
                        currentvolume = PlayerService.player2.getVolume();
                    }
                    Toast.makeText(MainActivity.this, "Llamada entrante" + currentvolume, Toast.LENGTH_SHORT).show();
                    PlayerService.player2.setVolume(0);
                }
                // IDLE also fires with no call before it; nothing was saved then, so the volume
                // is left as it is.
                if (state == TelephonyManager.CALL_STATE_IDLE && currentvolume > 0) {
                    PlayerService.player2.setVolume(currentvolume);
                    Toast.makeText(MainActivity.this, "Llamada Finalizada", Toast.LENGTH_SHORT).show();
                }
            }
            super.onCallStateChanged(state, incomingnumber);
        }
    };

    /**
     * Se ejecuta cuando se conecta al servicio PlayerService
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast relies on PlayerService returning its LocalBinder from onBind, which is why
            // binding goes through this class.
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) iBinder;
            myService = binder.getService();
            bound = true;
            // After this call the service can reach the timer and chronometer methods of this
            // activity through the ServiceCallbacks interface.
            myService.setCallbacks(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The system calls this only when the connection is lost unexpectedly; unbindService
            // in onDestroy does not trigger it.
            bound = false;
        }
    };

    /**
     * Conexion al servicio para reproducir en segundo plano
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            Intent serviceIntent = new Intent(this, PlayerService.class);
            // BIND_AUTO_CREATE creates the service if it is not already running, so binding alone
            // is enough to make the service available.
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inicia la interfaz principal
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        try {
            // MalformedURLException is a subclass of IOException, so a bad address is caught here
            // and url stays null.
            url = new URL(Constants.SHOUTCAST_URL(this));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // playStop checks connectivity before starting and shows a toast instead when the device
        // is offline.
        connectivity = new Connectivity(this);

        /**
         * Inicia el listener para las llamadas entrantes y salientes
         */
        mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        mTelephonyMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        chronometer = findViewById(R.id.cmTimer);
        /**Inicia los componentes graficos**/
        radioTitle = findViewById(R.id.tv_artist);
        radioTrack = findViewById(R.id.tv_track);
        coverImage = findViewById(R.id.img_cover);
        // The logo and the default background are shown until metadata for a track arrives.
        coverImage.setImageDrawable(getDrawable(R.drawable.logo));
        ImageBg = findViewById(R.id.img_bg);
        ImageBg.setImageDrawable(getDrawable(R.drawable.bg2));
        /** Botones Play/Stop - Whatsapp **/
        BtnPlayStop = findViewById(R.id.btn_play_stop);
        BtnPlayStop.setOnClickListener(view -> playStop());

        BtnWhatsapp = findViewById(R.id.btn_whatsapp);
        BtnWhatsapp.setOnClickListener(view -> OpenWhatsapp());

        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener(){
            public void onChronometerTick(Chronometer chrono){
                if (resume == false) {
                    // Only logs the elapsed time. For example, a base of 10000 ms and a clock of
                    // 135000 ms give 125 s, logged as 2 : 5.
                    long minutos = ((SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000) / 60;
                    long segundos = ((SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000) % 60;
                    elapsedTime = SystemClock.elapsedRealtime();
                    Log.d(TAG, "onChronometerTick: " + minutos + " : " + segundos);
                } else {
                    // Here elapsed time is measured against elapsedTime rather than the clock.
                    // Ticks come about once a second, so adding 1000 each time keeps the count
                    // moving.
                    long minutos = ((elapsedTime - chronometer.getBase()) / 1000) / 60;
                    long segundos = ((elapsedTime - chronometer.getBase()) / 1000) % 60;
                    elapsedTime = elapsedTime + 1000;
                    Log.d(TAG, "onChronometerTick: " + minutos + " : " + segundos);
                }
            }
        });

        /*
        Play automatico en 2 segundos
         */
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The auto-start runs 2000 ms after creation and is skipped if the player is
                // already started.
                if (!MusicPlayer.isStarted()) {
                    playStop();
                }
            }
        }, 2000);
    }
    /**
     * Crea un timer que se ejecuta cada 5 segundos para actualizar la metadata
     */
    public void StartTimerMetadata() {
        myTimer = new Timer();
        // The first run is immediate and later runs follow every 5000 ms.
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread, so the work is posted to the UI
                // thread, which is the thread that may touch the views.
                TimerMethod();
            }
        }, 0, 5000);
    }

    /**
     * Detiene el Timer de metadata
     */
    public void StopTImerMetadata() {
        // myTimer is null until StartTimerMetadata has run at least once.
        myTimer.cancel();
    }

    /**
     * Metodo para actualizar la metadata cada 5 segundos
     */
    private void TimerMethod() {
        this.runOnUiThread(Timer_Tick);
    }

    private Runnable Timer_Tick = () ->
    {
        Log.v("TImerMetadata", "Corriendo");
        if (MusicPlayer.isStarted()) {
            // Metadata is refreshed only while the player is started, so a timer left running
            // after a stop does nothing.
            PlayerService.UpdateMetaData(getApplicationContext());
        }
    };

    /**
     * Crea un timer que se ejecuta cada 3 segundos, tras 2 segundos de espera
     */
    public void StartTimerCover() {
        myTimerCover = new Timer();
        // The first run comes after a 2000 ms delay and later runs follow every 3000 ms.
        myTimerCover.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerMethodCover();
            }
        }, 2000, 3000);
    }

    /**
     * Detiene el Timer
     */
    public void StopTImerCover() {
        myTimerCover.cancel();
    }

    /**
     * Ejecuta Timer_TickCover en el hilo principal
     */
    private void TimerMethodCover() {
        this.runOnUiThread(Timer_TickCover);
    }

    private Runnable Timer_TickCover = () ->
    {
        Log.v("TimerCover", "Corriendo");
        MusicPlayer.isStarted();
    };

    /**
     * With value true, the station name, slogan, logo cover without a border and the blurred
     * default background all come back. With false, only the cover changes to the no-cover image
     * and the background is blurred again; the text is left as it is. Blur radius is 25 in both
     * cases.
     */
    public static void SetNoMetadata(Context context, boolean value) {
        Integer drawableBg = R.drawable.bg2;
        if (value) {
            radioTitle.setText(context.getString(R.string.radio_name));
            radioTrack.setText(context.getString(R.string.radio_slogan));
            coverImage.setImageDrawable(context.getDrawable(R.drawable.logo));
            coverImage.setBorderWidth(0);
            Glide.with(context)
                    .load(drawableBg)
                    .apply(RequestOptions.bitmapTransform(new BlurTransformation(25)))
                    .into(ImageBg);
        } else {
            coverImage.setImageDrawable(context.getDrawable(R.drawable.nocover));
            Glide.with(context).load(drawableBg).apply(RequestOptions.bitmapTransform(new BlurTransformation(25))).into(ImageBg);
        }
    }

    /**
     * Updates are applied only while playing and only when both strings are non-null and
     * non-empty, so an empty poll leaves the last shown text in place.
     */
    public static void setTextMetadata(Context context, String track, String title) {
        if (MusicPlayer.isStarted()) {
            Log.v("LastTrack", MusicPlayer.getTrackTitle() + " y " + lastTrack);
            if (track != null && title != null && !track.equals("") && !title.equals("") )
            {
                // The placeholder "Sin informacion" is replaced by the station slogan for the
                // track and by the station name for the title.
                if (track.equals("Sin informacion"))
                {
                    track =context.getString(R.string.radio_slogan);
                }
                if (title.equals("Sin informacion"))
                {
                    title=context.getString(R.string.radio_name);
                }
                Log.v("LastCover", title + " - " + track);
                radioTrack.setText(track);
                radioTitle.setText(title);
                try {
                    // Images and the notification are reloaded only when the current track title
                    // differs from lastTrack. For example, two 5 s polls during song "A" load the
                    // cover once, and the second poll finds lastTrack already equal to "A".
                    if (MusicPlayer.getCoverURL() != null && !MusicPlayer.getCoverURL().equals("") && !lastTrack.equals(MusicPlayer.getTrackTitle())) {
                        Log.v("LastCover", "cover en memoria: " + MusicPlayer.getCoverURL());
                        Log.v("LastCover", "Cambiando los covers");
                        // The cover uses the application context, while the background loads
                        // through the given context with fitCenter and a blur of 25.
                        Glide.with(context.getApplicationContext()).load(MusicPlayer.getCoverURL()).placeholder(R.drawable.logo).into(coverImage);
                        Glide.with(context).load(MusicPlayer.getCoverURL()).fitCenter().apply(RequestOptions.bitmapTransform(new BlurTransformation(25))).into(ImageBg);
                        lastTrack = MusicPlayer.getTrackTitle();
                        // The notification gets the same placeholder substitution as the on-screen
                        // text.
                        PlayerService.updateNotification(context, (MusicPlayer.getTrackTitle().equals("Sin informacion")) ? context.getString(R.string.radio_slogan) : MusicPlayer.getTrackTitle(),
                                (MusicPlayer.getArtistName().equals("Sin informacion")) ? context.getString(R.string.radio_name) : MusicPlayer.getArtistName(), MusicPlayer.getCoverURL());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void playStop() {
        if (connectivity.isOnline()) {
            try {
                if (!MusicPlayer.isStarted()) {
                    // The button shows the cloud icon and is disabled while playback starts.
                    MusicPlayer.play(this);
                    BtnPlayStop.setImageDrawable(getDrawable(R.drawable.ic_cloud));
                    BtnPlayStop.setEnabled(false);
                    // Only the cover timer starts here; StartTimerMetadata is reached only through
                    // the TimerMetadata callback.
                    TimerCover();
                } else {
                    if (MusicPlayer.isStarted()) {
                        // Passing false stops the player without finishing any activity; the
                        // default look is restored before the timers are cancelled.
                        CloseApp(this,false);
                        SetNoMetadata(this, true);
                        StopTImerCover();
                        StopTImerMetadata();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(MainActivity.this, "No hay conexion activa a internet!", Toast.LENGTH_SHORT).show();
        }
    }

    public void OpenWhatsapp() {
        // The chat link is handed to whatever app handles ACTION_VIEW for that URL.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://api.whatsapp.com/send?phone=+50500000000"));
        startActivity(i);
    }

    public void closeNotification() {
        NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nMgr != null) {
            PlayerService.nManager.cancelAll();
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_exit) {
            ExitDialog exitDialog = new ExitDialog(this);
            exitDialog.showDialog(this);
            return true;
        }
        if (id == R.id.action_share) {
            // The shared plain text ends with a store link built from gplay_base_url followed by
            // this app's package name.
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            if (MusicPlayer.isStarted()) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name)
                        + "\nEscucha nuestra programacion, la mejor musica y tus artistas favoritos desde tu telefono. Descárga nuestra app GRATIS!\n"
                        + getString(R.string.gplay_base_url) +
                        getPackageName());
            } else {
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name)
                        + "\nEscucha nuestra programacion, la mejor musica y tus artistas favoritos desde tu telefono. Descárga nuestra app GRATIS!\n"
                        + getString(R.string.gplay_base_url) +
                        getPackageName());
            }
            shareIntent.setType("text/plain");
            startActivity(shareIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the player and resets lastTrack. When isExit is true it also finishes every activity
     * in the task, which needs context to be a MainActivity. Any exception is only logged, and the
     * return value is always isExit itself.
     */
    public static boolean CloseApp(Context context, boolean isExit) {
        try
        {
            Log.v("Estado Player", String.valueOf(MusicPlayer.isStarted()));
            MusicPlayer.stopMediaPlayer(context);
            lastTrack = "init";
            if (isExit) {
                ((MainActivity) context).finishAffinity();
            }
        } catch (Exception e) {
            Log.v("Estado Player", String.valueOf(MusicPlayer.isStarted()));
        }
        return isExit;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Unbinding, then clearing notifications, then killing this process; the catch keeps a
            // failed unbind from crashing destruction.
            unbindService(serviceConnection);
            closeNotification();
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the user to the home screen in a new task instead of finishing this activity,
        // so the activity is not destroyed by Back.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Implemento los metodos de la interfaz callbacks en el MainActivity
     */
    @Override
    public void TimerCover() {
        // Callback entry points that the service can reach after setCallbacks; each one just
        // starts or cancels the matching timer.
        StartTimerCover();
    }

    @Override
    public void TimerMetadata() {
        StartTimerMetadata();
    }

    @Override
    public void StopTimerMetadata() {
        myTimer.cancel();
    }

    @Override
    public void StopTimerCover() {
        myTimerCover.cancel();
    }

    @Override
    public void StartChronom(){
        // A fresh start moves the base to now so the display begins at 00:00; when resume is true,
        // the old base is kept and counting continues.
        if(resume == false){
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.start();
        }else{
            chronometer.start();
        }
    }

    @Override
    public void StopChronom(){
        // Stopping clears resume, so the next StartChronom begins again from 00:00.
        chronometer.stop();
        resume = false;
        chronometer.setBase(0);
        chronometer.setText("00:00");
    }
}
