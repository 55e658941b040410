// Stand-in for Unity's player (an engine, not rebuilt here): UnitySendMessage prints each message
// and keeps it, so a run and the tests can read what reaches the game's C# side.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer
{
    /** Every message sent, as "object|method|payload", oldest first. */
    public static final List<String> sentMessages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        sentMessages.add(gameObject + "|" + methodName + "|" + message);
        System.out.println("UnitySendMessage " + gameObject + " " + methodName + " " + message);
    }
}
