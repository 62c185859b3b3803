/*
 * Stand-in for the Unity engine's UnityPlayer; the engine is not rebuilt here. It keeps the
 * running activity in currentActivity, is the activity's (empty) content view, and prints every
 * UnitySendMessage as one line: "UnitySendMessage <object> <method> <text>".
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String text) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + text);
    }
}
