/*
 * Runs one whole game session in a single Robolectric test, taking the parts of Unity and Android:
 * it starts the stub server and the activity, loads a bottom banner, delivers an install referrer
 * and refreshes so the next request carries its company, loads and shows an interstitial, sends
 * analytics events, registers for push, delivers a push message through the receiver and its
 * service, and prints what each plug-in did. Unlike GameTest, it waits by polling the main looper
 * rather than draining the task executor.
 */
package com.lantano.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.lantano.adsmobusi.LantanoUnityBridge;
import com.lantano.flurryunityclient.LantanoFlurryUnityClient;
import com.lantano.gcmunityplugin.Constants;
import com.lantano.gcmunityplugin.GCMIntentService;
import com.lantano.gcmunityplugin.GCMLantano;
import com.lantano.stubserver.StubServer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/**
 * The start: plays the hosts' part (Unity calling the plug-ins from C#, Android delivering broadcasts
 * and starting the service) against the stub server, and prints what the plug-ins did.
 * Run it with: mvn -q test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void playTheGame() throws Exception {
        // 1. The servers that can't be had, behind the JVM's proxy setting
        StubServer server = StubServer.start();

        // 2. Android installs the game (granting its permissions) and starts its activity
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().windowFocusChanged(true).get();

        // 3. The game's C# scripts: a banner at the bottom (position 5)
        LantanoUnityBridge.load(activity, "banner_png", 5);
        // Waits on the Unity log rather than a fixed time, since the banner arrives through
        // background tasks.
        await(() -> unityMessages().contains("onAdsLoaded(BANNER)"));

        // Android delivers the install referrer; the next ad request carries its company
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "campaign_ref_somecompany"));
        // Waiting for the referrer pixel first lets the receiver finish before refresh builds the
        // next request.
        await(() -> server.requests().toString().contains("pixel.php/?service="));
        LantanoUnityBridge.refresh("banner_png");
        // The refreshed request carries the company because LantanoAdRequestTask reads it from the
        // default preferences when it is constructed.
        await(() -> server.requests().toString().contains("company=somecompany"));
        System.out.println("Ad views in the content:");
        printAds(activity.findViewById(android.R.id.content), "  ");

        LantanoUnityBridge.load(activity, "interstitial_image", 3);
        await(() -> unityMessages().contains("onAdsLoaded(INTERSTITIAL)"));
        LantanoUnityBridge.showInterstitial("interstitial_image");
        // Robolectric only records the started intent, so no LantanoAdActivity runs here.
        System.out.println("Activity started: " + shadowOf(app).getNextStartedActivity());
        LantanoUnityBridge.clear(activity);

        LantanoFlurryUnityClient flurry = new LantanoFlurryUnityClient(activity);
        flurry.init("EXAMPLE_FLURRY_API_KEY");
        flurry.sendEvent("level_completed", "level", "3");
        flurry.sendEventWithParam("item_bought", "item", "sword", "price", "120");

        // The register URL uses the stub server's own port, so the registration goes straight to
        // it.
        new GCMLantano(activity, "DungeonRaid", "http://127.0.0.1:" + server.port() + "/push/register.php");
        // gcm_id shows up once the plug-in has stored a registration id.
        await(() -> PreferenceManager.getDefaultSharedPreferences(app).contains("gcm_id"));

        // 4. Android delivers a push message, and runs the service that the receiver starts
        activity.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).putExtra("message", "Your energy is full again!"));
        // Idling runs the receiver, which starts the service; Robolectric only records that start,
        // so the next line builds the service from the recorded intent and handles it by hand.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();

        // 5. What the plug-ins did
        System.out.println("Unity messages:\n" + unityMessages());
        System.out.println("Stub server requests:");
        for (String request : server.requests()) System.out.println("  " + request);
        System.out.println("Stored: " + PreferenceManager.getDefaultSharedPreferences(app).getAll());
        System.out.println("Registrations the push service keeps: " + server.registrations());
        // Looks up the notification under the plug-in's fixed id; null means none was posted.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Constants.NOTIFICATION_GCM_ID);
        System.out.println("Notification: " + (notification == null ? "none" : notification.extras.getString(Notification.EXTRA_TITLE) + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        System.out.println("Analytics:\n" + logs("FlurryAgent"));
        server.stop();
    }

    private String unityMessages() {
        return logs("Unity");
    }

    /**
     * Joins messages as indented lines, so a contains check can match any part of any message.
     */
    private static String logs(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) text.append("  ").append(item.msg).append('\n');
        return text.toString();
    }

    private static void printAds(View view, String indent) {
        // Prints only views from the com.lantano packages or with a tag, where ad views keep their
        // link, yet still walks into every group.
        if (view.getClass().getName().startsWith("com.lantano") || view.getTag() != null) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            System.out.println(indent + view.getClass().getSimpleName() + " " + params.width + "x" + params.height
                    + (params instanceof android.widget.FrameLayout.LayoutParams ? " gravity " + ((android.widget.FrameLayout.LayoutParams) params).gravity : "")
                    + (view.getTag() != null ? " link " + view.getTag() : "") + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printAds(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    /** Runs the main looper, where the plug-ins' background results arrive, until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with 20 ms sleeps, about ten seconds plus looper time, before
        // failing.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
