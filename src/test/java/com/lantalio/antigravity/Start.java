/*
 * Opens MainActivity from the launcher intent under Robolectric, waits for its connection probe,
 * and then makes a real HTTP request to the URL the WebView was given. It prints whether the page
 * loaded or which offline card texts are showing.
 */
package com.lantalio.antigravity;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: opens the app as the launcher does, under Robolectric, and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("Launcher entry: " + launcher.getComponent().getShortClassName());
        Screen screen = new Screen(Robolectric.buildActivity(MainActivity.class, launcher).setup().get());
        screen.awaitProbe();
        // The Robolectric WebView fetches nothing, so loadPage makes the request itself and
        // reports the outcome to the WebView client.
        screen.loadPage();
        System.out.println(screen.describe());
    }
}
