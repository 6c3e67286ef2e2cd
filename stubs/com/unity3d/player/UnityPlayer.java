package com.unity3d.player;

/**
 * Stand-in for Unity's player, which is not rebuilt here: each message that the Android side
 * sends to a Unity game object is printed as one line to standard output.
 */
public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String text) {
        System.out.println("UnitySendMessage\t" + gameObject + "\t" + method + "\t" + text);
    }
}
