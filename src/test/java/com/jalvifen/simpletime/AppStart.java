package com.jalvifen.simpletime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.jalvifen.simpletime.main.MainActivity;
import com.jalvifen.simpletime.stubserver.TimeServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start the way a phone does it, under Robolectric, which is its host here. Not a test:
 * it makes no assertions, and surefire's default run does not pick it up. It starts the replacement
 * time server on a free loopback port, launches MainActivity from its launcher intent, starts the
 * service the activity asked for, runs the looper, then prints what the screen shows and writes
 * target/start.png.
 *
 * mvn -o test -Dtest=AppStart [-Dstart=login|skip]
 *   login: the host answers the Google sign-in stand-in for a user who has one job on the server;
 *   skip: the user taps "skip login".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TimeServer server = TimeServer.start(0);
        System.setProperty(SERVER_PROPERTY, server.baseUrl());
        long userId = server.createUser("host-user-1", "Ana", "Ruiz", "ana@example.com");
        server.createJob(userId, "Bakery", "UTC");

        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(SimpleService.class, service).create().startCommand(0, 1);
        }
        settle();

        String how = System.getProperty("start", "first");
        if (how.equals("login")) {
            activity.findViewById(R.id.sign_in_button).performClick();
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                    GoogleSignIn.resultFor("host-user-1", "ana@example.com", "Ana", "Ruiz", "host-id-token"));
            settle();
        } else if (how.equals("skip")) {
            activity.findViewById(R.id.skipTextView).performClick();
            settle();
        }

        Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        System.out.println("== screen (" + how + " start)");
        System.out.println("title: " + toolbar.getTitle());
        print(activity.getWindow().getDecorView());

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
        server.stop();
    }

    private static final String SERVER_PROPERTY = "simpletime.server";

    /** Runs the main looper while background work (AsyncTasks, the server) answers. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println((view instanceof Button ? "button: " : "text: ") + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
