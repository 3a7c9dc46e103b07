/*
 * Launches the app through the test host and lets background work settle before checking anything.
 * It then expects the login fragment to be the current screen, with its sign-in button visible,
 * and stops the host.
 */
package com.jalvifen.simpletime.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jalvifen.simpletime.AppHost;
import com.jalvifen.simpletime.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsFromTheLauncherOnTheLoginScreen() throws Exception {
        AppHost host = AppHost.start();
        // MainActivity waits on a background task for the service before it picks the screen.
        host.settle();
        assertTrue(host.screen() instanceof LoginFragment);
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.sign_in_button).getVisibility());
        host.stop();
    }
}
