/*
 * Sends a message to a named Unity game object, either one-way or returning a string reply.
 */
package com.privotec.ttplugins.ttpcore.interfaces.delegates;

public interface UnitySyncDelegate {
    void sendSyncMessage(String gameObjectName, String message);
    String sendSyncMessageWithReturn(String gameObjectName, String message);
}
