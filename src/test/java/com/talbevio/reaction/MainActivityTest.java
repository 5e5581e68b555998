/*
 * Drives MainActivity under Robolectric with a paused main looper. idle() moves simulated time,
 * and taps are raw DOWN/UP touch events. Button state is read from the drawable id its background
 * was made from. In these tests, round_button is idle, round_button2 is the wait, round_button3 is
 * go and round_button4 is the decoy. The decoy's thread resumes the delay after real time passes,
 * so some tests sleep as well as idle. Level, best times and the listener are static on
 * GamePlayFragment.
 */
package com.talbevio.reaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** The game's jobs, each through MainActivity as a player uses it. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talbevio.reaction")
public class MainActivityTest {
  /**
   * Kept so tests can pause, save, stop and recreate the activity.
   */
  ActivityController<MainActivity> controller;
  MainActivity activity;

  @Before
  public void start() {
    // A frame would move the clock on after the go colour, between the tap's two readings.
    ShadowChoreographer.setFrameDelay(Duration.ZERO);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // This runs work the setup left posted, such as the fragment's first layout.
    idle(0);
  }

  private void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
  }

  private String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private int buttonColour() {
    // getCreatedFromResId names the resource the background drawable was loaded from.
    return shadowOf(activity.findViewById(R.id.button1).getBackground()).getCreatedFromResId();
  }

  private void tap() {
    View b = activity.findViewById(R.id.button1);
    // A DOWN and then an UP at (0, 0) form one click. idle(0) then runs anything the click posted.
    b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    idle(0);
  }

  private void chooseLevel(int position) {
    // The list has three entries. As the tests show, position 0 gives level -1 and position 1
    // gives level 0.
    activity.getSupportActionBar().setSelectedNavigationItem(position);
    idle(0);
  }

  private void menu(int id) {
    shadowOf(activity).clickMenuItem(id);
    idle(0);
  }

  /** Runs the delay until the go colour shows, and each decoy flash until its thread resumes it. */
  private void waitForGo() throws InterruptedException {
    // Each pass moves simulated time by 1 ms, allowing up to 100000 ms before the assertion fails.
    for (int i = 0; i < 100000 && buttonColour() != R.drawable.round_button3; i++) {
      idle(1);
      if (buttonColour() == R.drawable.round_button4) {
        // The sleep is 600 ms, longer than the 500 ms the decoy's thread waits in real time.
        // idle(0) then runs what that thread posted.
        Thread.sleep(600);
        idle(0);
      }
    }
    assertEquals(R.drawable.round_button3, buttonColour());
  }

  private void timedTap() throws InterruptedException {
    tap();
    waitForGo();
    // A 250 ms wait after go shows as 0.23 s throughout these tests.
    idle(250);
    tap();
  }

  private boolean visible(int id) {
    Menu menu = new RoboMenu(activity);
    // Building the panel menu afresh gives each item's visibility for the current sign-in state.
    activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
    return menu.findItem(id).isVisible();
  }

  @Test
  public void startShowsTheGameScreen() {
    assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GamePlayFragment);
    assertEquals("tap when ready", text(R.id.button1));
    assertEquals("0/5", text(R.id.textView2));
    assertEquals(3, activity.getSupportActionBar().getNavigationItemCount());
    assertTrue(visible(R.id.action_reset));
  }

  @Test
  public void timedTapShowsTimeCountAndAverage() throws InterruptedException {
    chooseLevel(1);
    tap();
    assertEquals(R.drawable.round_button2, buttonColour());
    assertEquals("tap as quickly as possible", text(R.id.button1));
    waitForGo();
    idle(250);
    tap();
    // textView1 holds the last time, textView2 the count of five and textView3 the average with a
    // leading space.
    assertEquals("0.23 s", text(R.id.textView1));
    assertEquals("1/5", text(R.id.textView2));
    assertEquals(" 0.23 s", text(R.id.textView3));
  }

  @Test
  public void tooSoonCancelsTheDelayAndLevelOneAddsAPenalty() throws InterruptedException {
    chooseLevel(1);
    tap();
    // A second tap during the wait counts as too soon. The 31 s idle then shows that no go colour
    // was still queued.
    tap();
    assertEquals("too soon", text(R.id.textView1));
    idle(31000);
    assertEquals(R.drawable.round_button, buttonColour());

    chooseLevel(2);
    tap();
    tap();
    assertEquals(activity.getString(R.string.penalty), text(R.id.textView1));
    timedTap();
    // This is 0.73 s against the 0.23 s a clean timed tap gives, so the penalty is part of the
    // average.
    assertEquals(" 0.73 s", text(R.id.textView3));
  }

  @Test
  public void levelOneFlashesTheDecoyUntilTheGoColour() throws InterruptedException {
    chooseLevel(2);
    tap();
    // The decoy shows at 1700 ms of simulated time, not a millisecond sooner.
    idle(1699);
    assertEquals(R.drawable.round_button2, buttonColour());
    idle(1);
    assertEquals(R.drawable.round_button4, buttonColour());
    // The flash holds the real delay until its thread resumes it, 500 ms later in real time.
    idle(31000);
    // Simulated time alone cannot bring go while the decoy holds the delay.
    assertTrue(buttonColour() != R.drawable.round_button3);
    Thread.sleep(700);
    idle(0);
    assertEquals(R.drawable.round_button2, buttonColour());
    waitForGo();
    for (int i = 0; i < 40; i++) {
      idle(1000);
      // For 40 s without a tap, go holds, and the 10 ms sleeps let any stray thread run.
      Thread.sleep(10);
      assertEquals(R.drawable.round_button3, buttonColour());
    }
  }

  @Test
  public void choosingALevelRestartsTheRound() throws InterruptedException {
    chooseLevel(1);
    timedTap();
    chooseLevel(0);
    assertEquals(-1, GamePlayFragment.level);
    assertEquals("0/5", text(R.id.textView2));
  }

  @Test
  public void resetStartsTheRoundAgain() throws InterruptedException {
    chooseLevel(1);
    timedTap();
    // This tap leaves a wait running, and reset must stop it, as the 31 s idle checks.
    tap();
    menu(R.id.action_reset);
    assertEquals("0/5", text(R.id.textView2));
    assertEquals("0 s", text(R.id.textView3));
    assertEquals("", text(R.id.textView1));
    assertEquals("tap when ready", text(R.id.button1));
    idle(31000);
    assertEquals(R.drawable.round_button, buttonColour());
  }

  @Test
  public void fiveTimedTapsShowTheResultScreenThenTheNextRound() throws InterruptedException {
    chooseLevel(1);
    for (int i = 0; i < 5; i++) {
      timedTap();
    }
    // Five taps of 0.23 s each average 0.23 s, and the first round always sets a new best.
    assertEquals(" 0.23 s", text(R.id.win_average));
    assertEquals("Normal", text(R.id.win_level));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.win_new_best).getVisibility());
    assertEquals(230, GamePlayFragment.bestAverage);
    // changeToWinFragment cleared the flag when the result screen showed.
    assertFalse(GamePlayFragment.mBoolNewBest);

    activity.findViewById(R.id.play_again).performClick();
    idle(0);
    assertEquals("0/5", text(R.id.textView2));
  }

  @Test
  public void bestsAreSavedOnPauseAndReadBackOnCreate() throws InterruptedException {
    chooseLevel(1);
    timedTap();
    controller.pause();
    SharedPreferences prefs = activity.getSharedPreferences("save2", Context.MODE_PRIVATE);
    // 230 is the one timed tap in milliseconds, and first goes false after the first save.
    assertEquals(230, prefs.getLong("bestTime", 0));
    assertFalse(prefs.getBoolean("first", true));

    // The process is gone: the game screen is made again from the saved state.
    Bundle saved = new Bundle();
    controller.saveInstanceState(saved).stop();
    // A wrong value in the static field proves that the 230 read back came from the saved data.
    GamePlayFragment.bestTime = 1;
    Robolectric.buildActivity(MainActivity.class).setup(saved);
    assertEquals(230, GamePlayFragment.bestTime);
  }

  @Test
  public void signingInAndOutFlipsTheMenu() {
    // Signing out first gives a known state, since PlayGames keeps it in a static field.
    menu(R.id.action_sign_out);
    assertTrue(visible(R.id.action_sign_in));
    assertFalse(visible(R.id.action_sign_out));
    menu(R.id.action_sign_in);
    assertFalse(visible(R.id.action_sign_in));
    assertTrue(visible(R.id.action_sign_out));
  }

  @Test
  public void tapTimesReachTheLeaderboardOnlyWhileSignedIn() throws InterruptedException {
    chooseLevel(1);
    menu(R.id.action_sign_out);
    timedTap();
    assertTrue(ShadowLog.getLogsForTag("PlayGames").toString().indexOf("submit") < 0);
    menu(R.id.action_sign_in);
    timedTap();
    // 230 is the tap time in milliseconds, sent with the leaderboard id.
    assertTrue(ShadowLog.getLogsForTag("PlayGames").toString().contains("submit 230 to"));
  }

  @Test
  public void gameScreenReportsItsViewToAnalytics() {
    assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").toString().contains("view GamePlayFragment"));
  }

  @Test
  public void turningTheDeviceKeepsTheRetainedRound() throws InterruptedException {
    chooseLevel(2);
    timedTap();
    // A delay left running when the device turns is dropped, and its decoy with it.
    tap();
    GamePlayFragment game = activity.mGamePlayFragment;
    controller.recreate();
    activity = controller.get();
    idle(31000);
    assertEquals(R.drawable.round_button, buttonColour());
    assertSame(game, activity.getSupportFragmentManager().findFragmentById(R.id.container));
    // A single fragment shows that onCreate bound the restored one instead of adding another.
    assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    // setGamePlayFragment moved the listener to the new activity.
    assertSame(activity, GamePlayFragment.mListener);
    assertEquals(1, GamePlayFragment.level);
    assertEquals("1/5", text(R.id.textView2));
    assertEquals(" 0.23 s", text(R.id.textView3));
  }
}

