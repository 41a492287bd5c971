package com.lantano.adsmobusi;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

/**
 * This class will act as a bridge between your C# code and the LantanoAd implementation of your native android application (through Unity3D)
 */
public class LantanoUnityBridge {
    /**
     * One ad per zone ID is kept here; addToAdsList replaces an existing entry for the same zone
     * instead of adding a second.
     */
    private static final ArrayList<LantanoAd> adsList =  new ArrayList<LantanoAd>();


    //---------------------------------------------------------- PUBLIC METHODS --//

    /**
     * Load the LantanoAd in your Lantano developer panel with the specified zoneID to the specified Activity in the specified position
     * @param activity The activity with the ads
     * @param zoneID ZoneIDof your ad
     * @param position Position to show: 0 top left, 1 top, 2 top right, 3 center, 4 bottom left, 5 bottom, 6 bottom right
     */
    public static void load (final Activity activity, String zoneID, final int position) {
        LantanoAd lantanoAd = new LantanoAd(activity);
        lantanoAd.load(zoneID);
        // Every callback is forwarded to the Unity object "LantanoListener" by method name, so
        // those names must match the C# side.
        LantanoAdListener lantanoAdListener = new LantanoAdListener() {

            @Override
            public void onAdsLoaded(LantanoAdType adType, String zoneId) {

                if (adType == LantanoAdType.BANNER){

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);

                    // Any position outside 0 to 6 leaves gravity at its default, so the banner
                    // goes wherever FrameLayout puts it.
                    switch (position) {
                        case 0:
                            params.gravity = Gravity.TOP | Gravity.LEFT;
                            break;
                        case 1:
                            params.gravity = Gravity.TOP | Gravity.CENTER;
                            break;
                        case 2:
                            params.gravity = Gravity.TOP | Gravity.RIGHT;
                            break;
                        case 3:
                            params.gravity = Gravity.CENTER;
                            break;
                        case 4:
                            params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                            break;
                        case 5:
                            params.gravity = Gravity.BOTTOM | Gravity.CENTER;
                            break;
                        case 6:
                            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                            break;
                        default:
                            break;
                    }

                    View view = activity.getWindow().getDecorView().findViewById(android.R.id.content);

                    // Old banners are removed before the new one is added, so only one LantanoAd
                    // stays in the content view.
                    ArrayList<View> viewsList = getAllChildren(view);
                    for (int i = 0; i < viewsList.size(); i++) {
                        if (viewsList.get(i) instanceof LantanoAd) ((ViewGroup) view).removeView(viewsList.get(i));
                    }
                    // The ad added is the list entry for this zone, which may differ from the
                    // instance that fired this callback if load ran again for the zone.
                    for (int i = 0; i < adsList.size(); i++) {
                        if (adsList.get(i).getZoneID() != null) {
                            if (adsList.get(i).getZoneID().equals(zoneId)) {
                                ((ViewGroup) view).addView(adsList.get(i),params);
                            }
                        }
                    }

                }

                // Sent for every ad type, after the banner is attached when it is one.
                UnityPlayer.UnitySendMessage("LantanoListener", "onAdsLoaded", adType.toString());
            }

            @Override
            public void onAdReceiveFailed(String zoneId) {
                UnityPlayer.UnitySendMessage("LantanoListener", "onAdReceiveFailed", "");
            }

            @Override
            public void onAdBannerShowed() {
                UnityPlayer.UnitySendMessage("LantanoListener", "onAdBannerShowed", "");
            }

            @Override
            public void onAdBannerClosed() {
                UnityPlayer.UnitySendMessage("LantanoListener", "onAdBannerClosed", "");
            }

            @Override
            public void onAdBannerClicked() {
                UnityPlayer.UnitySendMessage("LantanoListener", "onAdBannerClicked", "");
            }

            @Override
            public void onAdInterstitialClicked() {
                UnityPlayer.UnitySendMessage("LantanoListener", "onAdInterstitialClicked", "");
            }

            @Override
            public void onAdScreenClosed() {
                UnityPlayer.UnitySendMessage("LantanoListener", "onAdScreenClosed", "");
            }

            @Override
            public void onAdScreenOpened() {
                UnityPlayer.UnitySendMessage("LantanoListener", "onAdScreenOpened", "");
            }
        };
        lantanoAd.setListener(lantanoAdListener);
        // Registered after load was started; a callback arriving earlier would find an older entry
        // or none for this zone.
        addToAdsList(zoneID,lantanoAd);
    }

    /**
     * Remove all the ads loaded
     * @param activity The activity with the ads
     */
    public static void clear(Activity activity) {
        // Only LantanoAd views directly under the content view are actually removed, since
        // removeView works on direct children.
        View view = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        ArrayList<View> viewsList = getAllChildren(view);
        for (int i = 0; i < viewsList.size(); i++) {
            if (viewsList.get(i) instanceof LantanoAd) ((ViewGroup) view).removeView(viewsList.get(i));
        }
        adsList.clear();
    }

    /**
     * Refresh the ads in the Activity with the specified zoneId
     * @param zoneId ZoneId of the ad
     */
    public static void refresh(String zoneId) {

        for (LantanoAd lantanoAd : adsList) {
            if (lantanoAd.getZoneID() != null) {
                if (lantanoAd.getZoneID().equals(zoneId)) {
                    lantanoAd.refresh();
                }
            }
        }
    }

    /**
     * Show the interstitial of the ads with the specified zoneId
     * @param zoneId ZoneId of the ad
     */
    public static void showInterstitial(String zoneId) {

        for (LantanoAd lantanoAd : adsList) {
            if (lantanoAd.getZoneID() != null) {
                if (lantanoAd.getZoneID().equals(zoneId)) {
                    lantanoAd.showInterstitial();
                }
            }
        }
    }


    //--------------------------------------------------------- PRIVATE METHODS --//

    private static void addToAdsList(String zoneID, LantanoAd lantanoAd) {

        boolean zoneIdExists = false;

        // The loop goes on after a match, so every entry with this zone ID is replaced by the new
        // ad.
        for (int i = 0; i < adsList.size(); i++) {
            if (adsList.get(i).getZoneID() != null) {
                if (adsList.get(i).getZoneID().equals(zoneID)) {
                    adsList.set(i,lantanoAd);
                    zoneIdExists = true;
                }
            }
        }

        if (!zoneIdExists) {
            adsList.add(lantanoAd);
        }

    }

    /**
     * A non-group view yields a list holding just itself.
     */
    private static ArrayList<View> getAllChildren(View v) {

        if (!(v instanceof ViewGroup)) {
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(v);
            return viewArrayList;
        }

        ArrayList<View> result = new ArrayList<View>();

        ViewGroup vg = (ViewGroup) v;
        for (int i = 0; i < vg.getChildCount(); i++) {

            View child = vg.getChildAt(i);
            ArrayList<View> viewArrayList = new ArrayList<View>();
            // The parent is added again for each child, so the result has duplicates; callers only
            // test each entry's type.
            viewArrayList.add(v);
            viewArrayList.addAll(getAllChildren(child));
            result.addAll(viewArrayList);
        }
        return result;
    }

}
