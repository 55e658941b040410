/*
 * Sends messages into Unity: one by method name alone, one with a game object path and a second
 * string.
 */
package com.privotec.ttplugins.ttpcore.interfaces.internal;

public interface TTPUnityMessenger {
    void unitySendMessagePsdkEventSystem(String methodName);
    void unitySendMessage(String gameObjectPath, String MethodToCall);
}
