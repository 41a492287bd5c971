/*
 * Base for Robolectric tests that run the plug-ins inside a started game activity against the stub
 * server. Before each test the server starts, the network permissions are granted and the activity
 * is built and focused; after it, the server stops. Subclasses load ads with the recording
 * listener, call settle or advance so background tasks and main-thread work run, then check the
 * recorded calls, the server's requests, the logs and the view tree.
 */
package com.lantano;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.lantano.adsmobusi.LantanoAdListener;
import com.lantano.stubserver.StubServer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The game as Android and Unity run it: the stub server behind the proxy setting, and the game's activity. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected StubServer server;
    protected UnityPlayerActivity activity;

    /** A listener that records each callback, as "name[arguments]". */
    protected final List<String> calls = new ArrayList<>();
    /**
     * A dynamic proxy handles every LantanoAdListener method alike, so tests compare plain
     * strings: onAdsLoaded with BANNER and zone z records onAdsLoaded[BANNER, z], and
     * onAdBannerShowed records only its name.
     */
    protected final LantanoAdListener listener = (LantanoAdListener) Proxy.newProxyInstance(
            LantanoAdListener.class.getClassLoader(), new Class<?>[] { LantanoAdListener.class },
            (proxy, method, args) -> {
                calls.add(method.getName() + (args == null ? "" : Arrays.asList(args)));
                return null;
            });

    @Before
    public void startGame() throws Exception {
        server = StubServer.start();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().windowFocusChanged(true).get();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Lets the background tasks finish and delivers their results, and the work those start, on the main thread. */
    protected static void settle() throws InterruptedException {
        // Each round waits for the tasks queued so far, then runs the main looper so their results
        // are delivered; a result that starts another task is picked up in the next round, and six
        // rounds allow that many such steps in a row.
        for (int i = 0; i < 6; i++) {
            CountDownLatch done = new CountDownLatch(1);
            // The serial executor runs one task at a time in order, so this marker runs only after
            // every earlier task has finished.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            // Twenty seconds per round keeps a stuck network call from hanging the whole run.
            if (!done.await(20, TimeUnit.SECONDS)) throw new AssertionError("background tasks did not finish");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static void advance(int seconds) throws InterruptedException {
        // Moves the paused main looper's clock forward, running the delayed posts due by then,
        // such as an ad's timers, then settles whatever they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    /** The server's requests that hold the given text. */
    protected List<String> requests(String part) {
        List<String> found = new ArrayList<>();
        for (String request : server.requests()) if (request.contains(part)) found.add(request);
        return found;
    }

    protected static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    protected ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    /** The views of a class below a view, in tree order. */
    protected static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The view itself counts, and isInstance matches subclasses, so a search for ImageView
        // also returns every GifImageView.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }
}
