// Stand-in for the Unity engine's UnityPlayer: Unity is the host that loads these plug-ins and is
// not rebuilt here. It keeps the current activity and writes each message for a C# object to the
// Android log, where the engine would hand it to that object.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
