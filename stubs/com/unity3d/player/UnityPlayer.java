/*
 * Stand-in for Unity's player class (Unity, the host engine, is not available here). It holds the
 * activity the game runs in and records the messages sent back to the game's objects, so a caller
 * can read them.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
	public static Activity currentActivity;

	/** Each message sent, as {gameObject, method, argument}. */
	public static final List<String[]> sentMessages = new ArrayList<>();

	public static void UnitySendMessage(String gameObject, String method, String argument)
	{
		sentMessages.add(new String[] { gameObject, method, argument });
	}
}
