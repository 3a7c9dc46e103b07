package com.jalvifen.simpletime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.DefaultTaskExecutor;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.jalvifen.simpletime.api.ApiClient;
import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.interfaces.AppCache;
import com.jalvifen.simpletime.interfaces.TokenManager;
import com.jalvifen.simpletime.main.MainActivity;
import com.jalvifen.simpletime.stubserver.TimeServer;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of a start under Robolectric, shared by the start command and the tests: the
 * replacement time server on a free loopback port, MainActivity from its launcher intent, and the
 * service it asked for. Process-wide singletons are reset, as in a new process.
 */
public final class AppHost {
    public final TimeServer server;
    public final MainActivity activity;
    private final ActivityController<MainActivity> controller;
    private ServiceController<SimpleService> service;

    private AppHost(TimeServer server) {
        this.server = server;
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The service is made right after the activity's onCreate asked for it: the activity's
        // wait for it is about a second, which a cold start of the whole setup() can outlast.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).create();
        activity = controller.get();
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            service = Robolectric.buildService(SimpleService.class, started).create().startCommand(0, 1);
        }
        controller.start().postCreate(null).resume().visible();
    }

    /** Starts the server, points the client at it and launches the app. */
    public static AppHost start() throws Exception {
        TimeServer server = TimeServer.start(0);
        System.setProperty("simpletime.server", server.baseUrl());
        resetSingletons();
        return new AppHost(server);
    }

    /** Runs the main looper for about two seconds while background work (AsyncTasks, the server) answers. */
    public void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Whether the app still has work: messages due on the main looper, or tasks on the AsyncTask pool or Room's executor. */
    public static boolean busy() throws ReflectiveOperationException {
        Field delegate = ArchTaskExecutor.class.getDeclaredField("mDelegate");
        delegate.setAccessible(true);
        Field diskIO = DefaultTaskExecutor.class.getDeclaredField("mDiskIO");
        diskIO.setAccessible(true);
        ThreadPoolExecutor room = (ThreadPoolExecutor) diskIO.get(delegate.get(ArchTaskExecutor.getInstance()));
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return !shadowOf(Looper.getMainLooper()).isIdle() || room.getActiveCount() > 0 || !room.getQueue().isEmpty()
                || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
    }

    /** The screen in MainActivity's container. */
    public Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The user taps Google sign-in, and the host answers the sign-in stand-in for that account. */
    public void login(String googleId, String givenName, String familyName) throws InterruptedException {
        activity.findViewById(R.id.sign_in_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                GoogleSignIn.resultFor(googleId, googleId + "@example.invalid", givenName, familyName, "id-token-" + googleId));
        settle();
    }

    /** The user taps "skip login". */
    public void skipLogin() throws InterruptedException {
        activity.findViewById(R.id.skipTextView).performClick();
        settle();
    }

    public void stop() throws Exception {
        if (service != null) service.destroy();
        controller.pause().stop().destroy();
        AppDatabase.getInstance(activity).close();
        resetSingletons();
        server.stop();
        System.clearProperty("simpletime.server");
    }

    private static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[] {ApiClient.class, AppDatabase.class}) {
            Field instance = type.getDeclaredField(type == ApiClient.class ? "mInstance" : "instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The view-model factory keeps the first Application it saw; each test has its own.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("_instance");
        factory.setAccessible(true);
        factory.set(null, null);
        // So does LocalBroadcastManager, which hands it to every receiver as the context.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        AppCache.release();
        TokenManager.reset();
        FirebaseAuth.getInstance().signOut();
    }
}
