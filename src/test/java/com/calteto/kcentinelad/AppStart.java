package com.calteto.kcentinelad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app for -Dseconds (default 30) and prints each change of what the main
 * screen and notification 1 show. Not a test; README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() {
        AppHost host = new AppHost();
        long started = System.currentTimeMillis(), end = started + Integer.getInteger("seconds", 30) * 1000L;
        host.launch();
        for (String shown = ""; System.currentTimeMillis() < end; host.step(100)) {
            String now = String.format("screen: %s | %s | cover %s | button %s%s | %s%n  notification 1: %s",
                    MainActivity.radioTitle.getText(), MainActivity.radioTrack.getText(), host.picture(MainActivity.coverImage),
                    host.picture(MainActivity.BtnPlayStop),
                    MainActivity.BtnPlayStop.isEnabled() ? "" : " (disabled)",
                    host.main().<android.widget.Chronometer>findViewById(R.id.cmTimer).getText(), host.notificationText());
            if (!now.equals(shown)) {
                System.out.printf("%5.1f s  %s%n", (System.currentTimeMillis() - started) / 1000.0, shown = now);
            }
        }
        host.close();
    }
}
