package com.jalvifen.simpletime.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.SimpleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsFromTheLauncherOnTheLoginScreen() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SimpleService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(SimpleService.class, service).create().startCommand(0, 1);

        // MainActivity waits on a background task for the service before it picks the screen.
        Fragment shown = null;
        for (int i = 0; i < 250 && !(shown instanceof LoginFragment); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        }
        assertTrue(shown instanceof LoginFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_in_button).getVisibility());
    }
}
