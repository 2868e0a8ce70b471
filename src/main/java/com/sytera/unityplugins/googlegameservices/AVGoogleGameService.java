package com.sytera.unityplugins.googlegameservices;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public class AVGoogleGameService extends Fragment
{

    private static Activity mActivity;
    private static AVGoogleGameService instance;

    private static final int RC_SIGN_IN = 9001;

    private GoogleApiClient apiClient;

    public static AVGoogleGameService getInstance(Activity root)
    {
        Log.v("AVGoogleGameService", "AVGoogleGameService getInstance");

        // A recreated activity gets a fragment and client of its own: the old client lets the
        // destroyed activity go, and a signed-in player is signed in again on the new one.
        if (instance == null || mActivity != root)
        {
            boolean signedIn = instance != null && instance.isSignedIn();
            if (instance != null) instance.apiClient.disconnect();
            mActivity = root;
            FragmentManager fm = root.getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            instance = new AVGoogleGameService();
            ft.add(instance, "AVGoogleGameServices");
            // Runs before the commit, so apiClient exists as soon as getInstance returns.
            instance.setup();
            ft.commit();
            if (signedIn) instance.signIn();
        }

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    private void setup()
    {
        Log.v("AVGoogleGameServices", "SETUP");
        apiClient = new GoogleApiClient.Builder(mActivity).
                addApi(Games.API).
                addScope(Games.SCOPE_GAMES).
                addOnConnectionFailedListener(this::onConnectionFailed).
                build();

    }

    /**
     * A first-time player must choose an account or consent: the failure's resolution opens that
     * screen, and its result comes back to onActivityResult.
     */
    private void onConnectionFailed(ConnectionResult result)
    {
        if (!result.hasResolution())
        {
            return;
        }

        try
        {
            startIntentSenderForResult(result.getResolution().getIntentSender(), RC_SIGN_IN, null, 0, 0, 0, null);
        }
        catch (IntentSender.SendIntentException e)
        {
            Log.w("AVGoogleGameServices", "Cannot open the sign-in screen: " + e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Once the player has chosen an account, connecting signs them in.
        if (requestCode == RC_SIGN_IN && resultCode == Activity.RESULT_OK)
        {
            signIn();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The fragment has no UI.
        return null;
    }

    public boolean isSignedIn()
    {
        return apiClient.isConnected();
    }

    public void signIn()
    {
        Log.v("AVGoogleGameServices", "SIGNING IN");
        // Poll isSignedIn to learn the result. A failure that the player can mend opens its
        // screen, and the sign-in goes on from its result.
        apiClient.connect(GoogleApiClient.SIGN_IN_MODE_REQUIRED);
    }

    public void signOut()
    {
        apiClient.disconnect();
    }

    public void unlockAchievement(final String achievementId)
    {
        // The Games calls below need a connected client.
        Games.Achievements.unlock(apiClient, achievementId);
    }

    public void incrementAchievement(final String achievementId, final int numSteps)
    {
        Games.Achievements.increment(apiClient, achievementId, numSteps);
    }

    public void showAchievements()
    {
        // startActivityForResult needs the fragment attached, which happens only after
        // getInstance's commit executes.
        startActivityForResult(Games.Achievements.getAchievementsIntent(apiClient), 1);
    }

    public void updateLeaderboard(final String leaderboardId, final float score)
    {
        // The cast truncates toward zero, e.g. 12.9 becomes 12.
        Games.Leaderboards.submitScore(apiClient, leaderboardId, (long) score);
    }

    public void showLeaderboard(final String leaderboardId)
    {
        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(apiClient, leaderboardId), 0);
    }

    public void showLeaderboards()
    {
        startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(apiClient), 1);

    }

}
