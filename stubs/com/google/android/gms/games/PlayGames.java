package com.google.android.gms.games;

import android.util.Log;

/**
 * Stand-in for Google Play games services, which no registry serves: sign-in and the leaderboard
 * are kept in memory and logged, with no account and no server.
 */
public class PlayGames {
  static final String TAG = "PlayGames";
  private static boolean sSignedIn = false;

  public static synchronized void signIn() {
    Log.i(TAG, "sign in");
    // Sign-in succeeds at once here, whereas real Play games sign-in is asynchronous and can fail.
    sSignedIn = true;
  }

  public static synchronized void signOut() {
    Log.i(TAG, "sign out");
    sSignedIn = false;
  }

  public static synchronized boolean isSignedIn() {
    return sSignedIn;
  }

  public static synchronized void submitScore(String leaderboardId, long score) {
    Log.i(TAG, "submit " + score + " to " + leaderboardId);
  }
}
