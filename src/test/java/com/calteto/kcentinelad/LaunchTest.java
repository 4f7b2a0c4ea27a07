/*
 * Checks the first screen the launcher intent leads to, and what it shows before any playback.
 */
package com.calteto.kcentinelad;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final AppHost host = new AppHost();

    @After
    public void close() {
        host.close();
    }

    @Test
    public void launcherOpensTheMainScreenThroughTheLogo() {
        MainActivity main = host.launch();

        // The launcher entry opens SplashActivity, which leads through LogoActivity to
        // MainActivity, each opened once.
        assertEquals(Arrays.asList("SplashActivity", "LogoActivity", "MainActivity"), host.opened);
        assertEquals(main.getString(R.string.radio_name), MainActivity.radioTitle.getText().toString());
        assertEquals(main.getString(R.string.radio_slogan), MainActivity.radioTrack.getText().toString());
        // picture() returns the drawable resource's entry name, so "logo" and "ic_play" are
        // resource names.
        assertEquals("logo", host.picture(MainActivity.coverImage));
        assertEquals("ic_play", host.picture(MainActivity.BtnPlayStop));
    }
}
