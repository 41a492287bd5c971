package com.lantano.gcmunityplugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // GCMIntentService shows the message and releases the wake lock when it is done.
        ComponentName componentName = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
        // The explicit component means only this package's GCMIntentService gets the intent. The
        // wake lock is held until that service completes.
        startWakefulService(context, intent.setComponent(componentName));
        // Marks the ordered broadcast as handled for its sender.
        setResultCode(Activity.RESULT_OK);
    }
}
