/*
 * Stand-in for Play Games (the sign-in service is not available here): keeps the player's unlocked
 * achievements, their steps and the best submitted scores in memory; every call needs a connected
 * client, as the real service does, and the screens are intents for the caller to start.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Games
{
	public static final Api API = new Api("Games.API");
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

	private static void requireConnected(GoogleApiClient client)
	{
		if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
	}

	public static final class Achievements
	{
		private static final Set<String> unlocked = new HashSet<>();
		private static final Map<String, Integer> steps = new HashMap<>();

		public static void unlock(GoogleApiClient client, String id)
		{
			requireConnected(client);
			unlocked.add(id);
		}

		public static void increment(GoogleApiClient client, String id, int numSteps)
		{
			requireConnected(client);
			steps.merge(id, numSteps, Integer::sum);
		}

		public static Intent getAchievementsIntent(GoogleApiClient client)
		{
			requireConnected(client);
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
		}

		public static boolean isUnlocked(String id) { return unlocked.contains(id); }
		public static int getSteps(String id) { return steps.getOrDefault(id, 0); }
	}

	public static final class Leaderboards
	{
		private static final Map<String, Long> bestScores = new HashMap<>();

		/** Keeps the best (highest) score sent for each leaderboard. */
		public static void submitScore(GoogleApiClient client, String leaderboardId, long score)
		{
			requireConnected(client);
			bestScores.merge(leaderboardId, score, Math::max);
		}

		public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
		{
			requireConnected(client);
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
		}

		public static Intent getAllLeaderboardsIntent(GoogleApiClient client)
		{
			requireConnected(client);
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
		}

		public static Long getBestScore(String leaderboardId) { return bestScores.get(leaderboardId); }
	}
}
