/*
 * Runs the app inside AppHost and samples it once per step of about 100 ms of real time. At each
 * step it fires the scripted presses that are due, then prints the screen and notification line if
 * it differs from the last one printed. It also prints the toasts, screens and outside intents
 * that appeared since the last step, using counters of how many of each it has already printed.
 * The run ends when time is up or MainActivity is no longer open. Then host.close() resets the
 * static player state.
 */
package com.calteto.kcentinelad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Chronometer;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app for -Dseconds (default 30) and prints each change of what the main
 * screen and notification 1 show, each toast, and each screen the app opens, in it or outside it.
 * -Dpress="SECONDS:WHAT ..." does what a user would at those seconds: a view or menu item by its
 * id (btn_play_stop, btn_whatsapp, action_share, action_exit), yes / no in the exit dialog, back,
 * notification (a tap on it), plug / unplug (headset), ring / offhook / idle (phone), offline.
 * Not a test; README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        // Both times are wall-clock milliseconds. With no -Dseconds, end is 30 000 ms after
        // started.
        long started = System.currentTimeMillis(), end = started + Integer.getInteger("seconds", 30) * 1000L;
        // An empty -Dpress splits into one empty entry, which has no colon, so nothing is pressed.
        List<String> presses = Arrays.asList(System.getProperty("press", "").trim().split("\\s+"));
        host.launch();
        int pressed = 0, toasts = 0, outside = 0, opened = 0;
        // The loop also ends as soon as host.main() is null, for example after "yes" in the exit
        // dialog closes MainActivity.
        for (String shown = ""; System.currentTimeMillis() < end && host.main() != null; host.step(100)) {
            double seconds = (System.currentTimeMillis() - started) / 1000.0;
            // Entries are taken strictly in list order, and the loop stops at the first one not
            // yet due. With "5:back 3:plug", nothing fires before 5 s, and then both fire in the
            // same step. Fractional times such as "2.5:plug" parse as doubles.
            for (; pressed < presses.size() && presses.get(pressed).contains(":")
                    && Double.parseDouble(presses.get(pressed).split(":")[0]) <= seconds; pressed++) {
                // The text after the first colon is the action. Everything after a second colon is
                // dropped.
                String what = presses.get(pressed).split(":")[1];
                System.out.printf("%5.1f s  press %s%n", seconds, what);
                try {
                    press(host, what);
                } catch (Exception nothingThere) {
                    System.out.printf("         nothing to press there: %s%n", nothingThere);
                }
            }
            // The chronometer text is part of the snapshot. While it runs, the line changes and is
            // printed about once per second.
            String now = String.format("screen: %s | %s | cover %s | button %s%s | %s%n         notification 1: %s",
                    MainActivity.radioTitle.getText(), MainActivity.radioTrack.getText(), host.picture(MainActivity.coverImage),
                    host.button(), MainActivity.BtnPlayStop.isEnabled() ? "" : " (disabled)",
                    host.main().<Chronometer>findViewById(R.id.cmTimer).getText(), host.notificationText());
            // The assignment inside the call records what was printed, so an unchanged screen
            // prints nothing on the next step.
            if (!now.equals(shown)) System.out.printf("%5.1f s  %s%n", seconds, shown = now);
            // Every toast shown since the last step gets its own line. Each line carries the text
            // of the latest toast only.
            for (; toasts < ShadowToast.shownToastCount(); toasts++) System.out.printf("%5.1f s  toast: %s%n", seconds, ShadowToast.getTextOfLatestToast());
            for (; opened < host.opened.size(); opened++) System.out.printf("%5.1f s  opens %s%n", seconds, host.opened.get(opened));
            for (; outside < host.outside.size(); outside++) System.out.printf("%5.1f s  opens outside the app: %s%n", seconds, host.outside.get(outside));
        }
        // host.main() is null only when no unfinished MainActivity is left.
        System.out.println(host.main() == null ? "the app closed" : "time is up");
        host.close();
    }

    /**
     * Resolves the action name once as a resource id. getIdentifier gives 0 for unknown names, and
     * the view is then null. The id and view matter only in the default branch. The other cases
     * are fixed actions.
     */
    private static void press(AppHost host, String what) throws Exception {
        MainActivity main = host.main();
        // The latest dialog is only read by "yes" and "no". With no dialog, the cast or click
        // throws, and run() reports it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        int id = host.app.getResources().getIdentifier(what, "id", host.app.getPackageName());
        View view = main.findViewById(id);
        switch (what) {
            case "yes": case "no":
                ((AlertDialog) dialog).getButton(what.equals("yes") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                break;
            case "back": main.onBackPressed(); break;
            // Sends the notification's PendingIntent as a tap would. With no notification 1, this
            // throws and run() reports it.
            case "notification": host.notification().contentIntent.send(); break;
            case "plug": case "unplug":
                // State 1 means plugged and 0 means unplugged. This is the same extra AppHost
                // sends as the sticky start state.
                host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", what.equals("plug") ? 1 : 0));
                break;
            case "ring": case "offhook": case "idle":
                // Changing the shadow call state notifies the app's registered phone-state
                // listeners.
                shadowOf(host.app.getSystemService(TelephonyManager.class)).setCallState(what.equals("ring")
                        ? TelephonyManager.CALL_STATE_RINGING : what.equals("offhook") ? TelephonyManager.CALL_STATE_OFFHOOK : TelephonyManager.CALL_STATE_IDLE);
                break;
            // With no active network info, Connectivity.isOnline() returns false from then on.
            case "offline": shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null); break;
            default:
                // A view with that id is clicked. Otherwise the id is tried as an options menu
                // item of MainActivity.
                if (view != null) view.performClick(); else shadowOf(main).clickMenuItem(id);
        }
    }
}
