package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player class: only the activity that Unity runs in, which the
 * program that loads this plug-in sets.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
