package com.jalvifen.simpletime;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start the way a phone does it, under Robolectric, which is its host here (AppHost). Not
 * a test: it makes no assertions, and surefire's default run does not pick it up. It prints what the
 * screen shows and writes target/start.png.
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
        AppHost host = AppHost.start();
        long userId = host.server.createUser("host-user-1", "Ana", "Ruiz", "ana@example.invalid");
        host.server.createJob(userId, "Bakery", "UTC");
        host.settle();

        String how = System.getProperty("start", "first");
        if (how.equals("login")) {
            host.login("host-user-1", "Ana", "Ruiz");
        } else if (how.equals("skip")) {
            host.skipLogin();
        }
        host.settle();

        Toolbar toolbar = host.activity.findViewById(R.id.tool_bar);
        System.out.println("== screen (" + how + " start)");
        System.out.println("title: " + toolbar.getTitle());
        View root = host.activity.getWindow().getDecorView();
        print(root);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
        host.stop();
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
