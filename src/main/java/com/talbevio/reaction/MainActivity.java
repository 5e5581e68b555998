/*
 * Keeps one screen in R.id.container and swaps the game and result screens with replace
 * transactions. When a GamePlayFragment is made or restored, it is bound here. The activity
 * becomes its listener, and the sign-in button is set from PlayGames.isSignedIn(). Sign-in and
 * sign-out re-read that state right after the call. Best times reach the leaderboard only while
 * signed in.
 */
package com.talbevio.reaction;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import com.google.android.gms.games.PlayGames;

/**
 * Shows the game screen (GamePlayFragment) and, after a round of five taps, the result screen
 * (WinFragment). It is the game screen's listener: sign-in and the leaderboard go through it.
 */
public class MainActivity extends ActionBarActivity implements GamePlayFragment.Listener {
  /**
   * This id is passed to PlayGames.submitScore for every new best time.
   */
  static final String LEADERBOARD_ID = "reaction_time";
  /** Set by GamePlayFragment when it is created. */
  static int fragmentNumber = 0;
  /**
   * This field is not cleared when the result screen replaces the game screen. It is set again by
   * showGame().
   */
  GamePlayFragment mGamePlayFragment;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    // A retained GamePlayFragment selects its level in this new action bar's list when it resumes.
    getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
    // On a first start the container is empty. After recreation the fragment manager has restored
    // what was shown, so nothing is added, and a restored WinFragment needs no binding.
    if (shown == null) {
      showGame();
    } else if (shown instanceof GamePlayFragment) {
      // The retained game screen outlives the old activity: it gets this one as its listener.
      setGamePlayFragment((GamePlayFragment) shown);
    }
  }

  /** Starts a new round on a new game screen. */
  void showGame() {
    GamePlayFragment fragment = new GamePlayFragment();
    // The listener is bound before the commit, so the new screen has it from its first lifecycle
    // call.
    setGamePlayFragment(fragment);
    getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
  }

  private void setGamePlayFragment(GamePlayFragment fragment) {
    mGamePlayFragment = fragment;
    fragment.setListener(this);
    fragment.setShowSignInButton(!PlayGames.isSignedIn());
  }

  @Override
  public void onSignInButtonClicked() {
    PlayGames.signIn();
    // The sign-in state is read right after signIn(), so the button shows whatever state that call
    // left.
    mGamePlayFragment.setShowSignInButton(!PlayGames.isSignedIn());
  }

  @Override
  public void onSignOutButtonClicked() {
    PlayGames.signOut();
    mGamePlayFragment.setShowSignInButton(!PlayGames.isSignedIn());
  }

  @Override
  public void onNewBestTime(long time) {
    if (PlayGames.isSignedIn()) {
      PlayGames.submitScore(LEADERBOARD_ID, time);
    }
  }

  @Override
  public void changeToWinFragment(boolean win, long averageTime, boolean newBest, int level) {
    // The result screen has the new best now, so the next round starts without one.
    GamePlayFragment.mBoolNewBest = false;
    // The new-best flag travels in the result screen's arguments, not in the static field that was
    // just cleared.
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.container, WinFragment.newInstance(averageTime, newBest, level)).commit();
  }
}
