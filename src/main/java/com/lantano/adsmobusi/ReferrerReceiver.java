/*
 * Handles the install-referrer broadcast. It reads a campaign number from this receiver's own
 * manifest metadata and starts a LantanoReferrerTask with the referrer minus its last underscore
 * segment. That last segment is stored as "company" in the default shared preferences. If the
 * Unity player class is present, the company is also stored in the preferences named after the
 * package. Any failure before the company is saved logs the metadata message and stops.
 */
package com.lantano.adsmobusi;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String company;
        try {
            LantanoAdLog.d("ReferrerReceiver called");
            // A broadcast with no action throws here, and the catch below handles it.
            if (!intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
                return;
            }

            String campaignId = getMetadata(context);
            // getMetadata yields "0" when the manifest entry exists but lacks the key, because
            // Bundle.getInt defaults to 0. It yields null when the lookup itself fails.
            if (campaignId == null || campaignId.trim().equals("0")) {
                LantanoAdLog.d("Missing or incorrect metadata tag with the name \"com.lantano.adsmobusi.CPD\" in the ReferrerReceiver tag of your manifest");
                return;
            }

            Bundle extras = intent.getExtras();
            String referrer = extras.getString("referrer");
            // The two extractors split the same string. For "abc_def_xyz" the task gets "abc_def"
            // and the company is "xyz". With no underscore, the task gets the whole referrer and
            // the company is "organic".
            new LantanoReferrerTask(campaignId, extractReferrer(referrer)).execute();
            
            company = extractCompany(referrer);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);   
            preferences.edit().putString("company", company).apply();
            
        } catch (Exception e) {
			LantanoAdLog.d("Missing or incorrect metadata tag with the name \"com.lantano.adsmobusi.CPD\" in the ReferrerReceiver tag of your manifest");
            return;
        }
        
        
        try {
    		// Throws ClassNotFoundException when Unity is not linked into the app, so the empty
    		// catch skips the second write.
    		Class.forName("com.unity3d.player.UnityPlayer");
    		// Unity reads prefs named after the package, so the company is written there as well
    		// as to the default prefs, also when the broadcast comes before the game first starts.
    		SharedPreferences preferencesUnity = context.getApplicationContext().getSharedPreferences(context.getApplicationContext().getPackageName(), 0);
    		preferencesUnity.edit().putString("company", company).apply();	
		} catch (Exception e) {}

    }
    

    /**
     * Rebuilds the referrer from every underscore part except the last. The ternary puts "_" only
     * between kept parts. For "a_b_c" the split gives three parts, so parts 0 and 1 are joined as
     * "a_b". For "a_" the split drops the trailing empty part, so the result is "".
     */
    private String extractReferrer(String referral) {
        if (referral != null && referral.contains("_")) {
            String[] splitted = referral.split("_");
            referral = "";
            for (int i = 0; i < splitted.length - 1; i++) {
                referral += splitted[i];
                referral += i < (splitted.length - 2)?"_":"";
            }
        }
        return referral;
    }
    
    /**
     * Takes the text after the last underscore. For "a_b_c" that is "c", and for "a_" it is "a"
     * because the trailing empty part is dropped.
     */
    private String extractCompany(String referral) {
    	String company = "organic";
        if (referral != null && referral.contains("_")) {
            String[] splitted = referral.split("_");
            company = splitted[splitted.length - 1];
        }
        return company;
    }

    /**
     * Looks up this receiver's own manifest entry by its class. A missing metaData bundle or an
     * undeclared receiver throws, and that becomes null.
     */
    private String getMetadata(Context context){
        try {
            ComponentName cn = new ComponentName(context, getClass());
            ActivityInfo ai = context.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);
            return String.valueOf(ai.metaData.getInt("com.lantano.adsmobusi.CPD"));
        } catch (Exception e){
            return null;
        }
    }
    
}
