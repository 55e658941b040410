/*
 * Forwards in-app browser events to the Unity game object named by UNITY_GAME_OBJECT_NAME through
 * UnityPlayer.UnitySendMessage; sendEvent maps each EventType to a Unity callback method name,
 * while sendLoadingErrorEvent packs a URL and an error into one message string.
 */
package com.dravoro;

import com.unity3d.player.UnityPlayer;

public class UnityBridge
{
	private static final String UNITY_GAME_OBJECT_NAME = "InAppBrowserBridge";

	public static void sendEvent(EventType eventType, String message)
	{
		String unityCallbackMethodName = "";
		switch (eventType)
		{
		case JSCallback:
			unityCallbackMethodName = "OnBrowserJSCallback";
			break;
		case FinishedLoading:
			unityCallbackMethodName = "OnBrowserFinishedLoading";
			break;
		case Closed:
			unityCallbackMethodName = "OnBrowserClosed";
			break;
		case FinishedLoadingWithError:
			unityCallbackMethodName = "OnBrowserFinishedLoadingWithError";
			break;
		case BackButtonPressed:
			unityCallbackMethodName = "OnAndroidBackButtonPressed";
			break;
		}

		UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, unityCallbackMethodName, message);
	}

	public static void sendLoadingErrorEvent(String url, String error)
	{
		// Joins url and error with a single comma into one message, e.g. "page" and "timeout"
		// become "page,timeout".
		UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "OnBrowserFinishedLoadingWithError", url + "," + error);
	}
	
	public static enum EventType
	{
		JSCallback,
		FinishedLoading,
		Closed,
		FinishedLoadingWithError,
		BackButtonPressed
	}
}
