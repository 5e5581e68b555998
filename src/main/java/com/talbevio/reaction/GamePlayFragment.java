/*
 * Runs a reaction-time game in which a click on the round button arms a timer with a random
 * Gaussian delay, the button changes look when the delay ends, and the next touch-down is timed.
 * onClick, the timer callbacks and onTouch pass each attempt along through tapState (0 idle, 1
 * waiting, 2 just tapped). After five timed taps the average is compared with the stored best for
 * the current level and handed to the Listener. Level 1 adds a decoy timer that flashes another
 * drawable and pauses the real delay. Counters and bests are static; they are loaded from the
 * "save2" preferences in onCreate and written back in onPause.
 */
package com.talbevio.reaction;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import java.util.Random;

/**
 * onTouch sees the touch-down and returns false, so the same press still reaches onClick on
 * release; onNavigationItemSelected receives the level picked from the action bar list.
 */
public class GamePlayFragment extends Fragment implements View.OnTouchListener, View.OnClickListener,
    ActionBar.OnNavigationListener {
  /**
   * While true, delays use a narrow spread and the button shows a prompt; the first timed tap
   * clears it.
   */
  boolean isFirstTimeUser = true;
  /**
   * Marks the first level-1 attempt, whose decoy fires after a fixed 1700 ms instead of a random
   * delay.
   */
  boolean isFirstTimeUser2 = true;
  Button b;
  Button b2;
  static boolean mBoolNewBest = false;
  TextView tv;
  TextView tv_count;
  TextView tv_average;
  CountDownTimerWithPause elapsedTimer;
  CountDownTimerWithPause fakeTimer;
  boolean isTimerDone = false;
  boolean tap = false;
  View v;
  /**
   * Set to the navigation position minus one, so list index 1 is level 0 and index 2 is level 1,
   * the decoy level.
   */
  static int level = 0;
  /**
   * Static, so the round's progress outlives a recreated fragment; total and average are in
   * milliseconds.
   */
  static int count = 0;
  static int average = 0;
  static int total = 0;
  static long totalAverage = 0;
  static long bestAverage = 9999999;
  static long bestAverage2 = 999999;
  static long bestTime = 9999999;
  Chronometer time;
  MotionEvent motionEvent;
  ActionBar actionBar;
  boolean isTimerSet = false;
  /**
   * 0 means idle, 1 means a delay is running, and 2 means the press was handled and the following
   * onClick returns to 0.
   */
  int tapState = 0;
  long best = 9999999;
  /**
   * Mean and spread of the delay in seconds; calculateTime scales the draw to milliseconds.
   */
  double distributionMean = 7;
  double standardDis = 5;
  long start = 0;
  long fin = 0;
  double random = 0;
  double randomMax = 10;
  String tapWhenReady;
  String tapAsQuicklyAsPossible;
  String tooSoon;
  String penalty;

  static final String TAG = "MainActivity";

  /** Should we show the "sign in" button. */
  static boolean mShowSignIn = false;

  /** The fragment's listener */
  static Listener mListener = null;
  private GoogleAnalytics mGaInstance;
  private Tracker mGaTracker;
  private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";

  /** Listener interface */
  public interface Listener {

    /** Called when the sign-in button is clicked. */
    void onSignInButtonClicked();

    /** Called when the sign-out button is clicked. */
    void onSignOutButtonClicked();

    /** Called when the user achieves new best time */
    void onNewBestTime(long time);
    
    /** Called when the round of five taps is complete */
    void changeToWinFragment(boolean win, long averageTime, boolean newBest, int level);
  }

  String[] dropDown;

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.main, menu);
    menu.findItem(R.id.action_sign_in).setVisible(mShowSignIn);
    menu.findItem(R.id.action_sign_out).setVisible(!mShowSignIn);
    super.onCreateOptionsMenu(menu, inflater);
  }

  public void setListener(Listener listener) {
    mListener = listener;
  }

  public void setShowSignInButton(boolean show) {
    mShowSignIn = show;
    if (getActivity() != null) {
      ActivityCompat.invalidateOptionsMenu(getActivity());
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Requires the host activity to be an ActionBarActivity, or this cast throws.
    actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    
    if (savedInstanceState != null
        && savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
      actionBar.setSelectedNavigationItem(savedInstanceState
          .getInt(STATE_SELECTED_NAVIGATION_ITEM));
    }
    actionBar.setDisplayShowTitleEnabled(false);
    // Uses the same level+1 mapping that onNavigationItemSelected reverses.
    actionBar.setSelectedNavigationItem(level + 1);
    actionBar.show();
    dropDown = getResources().getStringArray(R.array.level_spinner);

    ArrayAdapter<String> list_adapter = new ArrayAdapter<String>(actionBar.getThemedContext(), android.R.layout.simple_list_item_1, android.R.id.text1, dropDown);

    list_adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
    actionBar.setListNavigationCallbacks(list_adapter, this);
    setHasOptionsMenu(true);
    // The fragment instance, with its timers and fields, is kept across configuration changes.
    setRetainInstance(true);
    tapWhenReady = getResources().getString(R.string.tap_when_ready);
    tapAsQuicklyAsPossible = getResources().getString(R.string.tap_as_quickly_as_possible);
    tooSoon = getResources().getString(R.string.too_soon);
    penalty = getResources().getString(R.string.penalty);

    // When nothing is stored, the bests default to 999999 ms, so the first real result beats them.
    SharedPreferences prefs = getActivity().getSharedPreferences("save2", Context.MODE_PRIVATE);
    bestAverage = prefs.getLong("bestAverage", 999999);
    bestAverage2 = prefs.getLong("bestAverage2", 999999);
    bestTime = prefs.getLong("bestTime", 999999);
    isFirstTimeUser = prefs.getBoolean("first", true);
    isFirstTimeUser2 = prefs.getBoolean("first2", true);
    mBoolNewBest = prefs.getBoolean("newBest", false);

    // With a spread of 1 s around 7 s, most first-game delays fall between 6 and 8 s before the
    // extra second is added.
    if (isFirstTimeUser) {
      standardDis = 1;
      distributionMean = 7;
    }
    mGaInstance = GoogleAnalytics.getInstance(getActivity());
    mGaTracker = mGaInstance.getTracker("UA-XXXXXXXX-X");
    MainActivity.fragmentNumber = 2;
    
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
      // Serialize the current dropdown position.
      outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, ((ActionBarActivity) getActivity()).getSupportActionBar().getSelectedNavigationIndex());
  }

  
  private void reinitialiseForTesting(){
    bestAverage = 9999999;
    bestTime = 999999;
  }

  @Override
  public void onPause() {
    // Persist data about the high score and the fact that the user has played
    // the game before
    SharedPreferences prefs = getActivity().getSharedPreferences("save2", Context.MODE_PRIVATE);
    SharedPreferences.Editor ed = prefs.edit();
    ed.putLong("bestAverage", bestAverage);
    ed.putLong("bestAverage2", bestAverage2);
    ed.putLong("bestTime", bestTime);
    ed.putBoolean("first", isFirstTimeUser);
    ed.putBoolean("first2", isFirstTimeUser2);
    ed.putBoolean("newBest", mBoolNewBest);
    // commit writes synchronously, so the values are stored before the fragment finishes pausing.
    ed.commit();
    super.onPause();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_sign_out:
        mListener.onSignOutButtonClicked();
        break;
      case R.id.action_sign_in:
        mListener.onSignInButtonClicked();
        break;
      case R.id.action_reset:
        reset();
          break;
    }
    return super.onOptionsItemSelected(item);
  }
  
  /**
   * Both timers are cancelled so that a pending onFinish cannot recolour the button or set
   * isTimerDone after the round is cleared.
   */
  private void reset(){
    count = 0;
    average = 0;
    total = 0;
    tapState = 0;
    tv_count.setText(String.valueOf(count) + "/5");
    tv_average.setText("0 s");
    tv.setText("");
    if (elapsedTimer != null) {
      elapsedTimer.cancel();
    }
    if(fakeTimer != null){
      fakeTimer.cancel();
    }
    b.setText(tapWhenReady);
    b.setBackgroundResource(R.drawable.round_button);
    
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    ViewTreeObserver vto = view.getViewTreeObserver();
    if (vto.isAlive()) {
      vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          // Make the button square once its width is known
          b.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          // The listener is removed first so that this runs once; otherwise the new layout params
          // would trigger another layout pass and call it again.
          b.setLayoutParams(new LinearLayout.LayoutParams(b.getMeasuredWidth(), b.getMeasuredWidth()));
        }
      });
    }
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View v = inflater.inflate(R.layout.fragment_game, container, false);
    b = (Button) v.findViewById(R.id.button1);
    b.setText(tapWhenReady);
    b.setOnTouchListener(this);
    b.setOnClickListener(this);
    tv = (TextView) v.findViewById(R.id.textView1);
    tv_count = (TextView) v.findViewById(R.id.textView2);
    tv_average = (TextView) v.findViewById(R.id.textView3);
    tv_count.setText(String.valueOf(count) + "/5");
    tv_average.setText(" " + String.valueOf(average / 1000.0) + " s");
    return v;
  }

  /**
   * Called only from onClick when tapState is 0, before onClick sets tapState to 1.
   */
  private void setTimer() {
    isTimerSet = true;
    isTimerDone = false;
    if (!isFirstTimeUser) {
      b.setText("");
    } else {
      b.setText(tapAsQuicklyAsPossible);
      // Tell the user it is their first game
    }
    // If there is an extra challenge, begin the fake timer
    if (level == 1) {
      if(isFirstTimeUser2){
        b.setText(tapAsQuicklyAsPossible);
      }
      createFakeTimer();
    }

    // The extra second keeps every delay at least 1 s long; for example, a Gaussian draw of -0.4
    // gives 7 - 2 = 5 s, so 6000 ms.
    long calc = (long) (calculateTime() + 1000);
    // second value in method call is the interval between onTick calls

    elapsedTimer = new CountDownTimerWithPause(calc, 100, true) {

      public void onTick(long millisUntilFinished) {
      }

      // start is taken here, so the measured time runs from this callback to the touch-down;
      // getActivity is checked because the timer can end after the fragment has detached.
      public void onFinish() {
        start = System.currentTimeMillis();
        isTimerDone = true;
        if (getActivity() != null) {
          b.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button3));
          if (level == 1) {
            fakeTimer.cancel();
          }
        }
      }

    }.create();
  }

  /**
   * Each decoy that fires re-arms a new one, so several flashes can occur before the real delay
   * ends.
   */
  private void createFakeTimer() {
    Log.d(TAG, "CreateFakeTimer");
    long calc;
    if(!isFirstTimeUser2){
      calc = (long) (calculateTime() + 1000);
    }
    else{
      calc = 1700;
      isFirstTimeUser2= false;
    }
    fakeTimer = new CountDownTimerWithPause(calc, 100, true) {

      public void onTick(long millisUntilFinished) {
      }

      public void onFinish() {
        Log.d(TAG, "FakeTimer OnFinish");
        if (getActivity() != null) {
          Log.d(TAG, "FakeTimer OnFinish");
          elapsedTimer.pause();
          b.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button4));
          // A background thread waits 200 ms, restores the button on the UI thread, waits another
          // 300 ms and then resumes the real timer, so each flash adds about half a second to the
          // hidden delay.
          new Thread() {
            @Override
            public void run() {
              try {

                Thread.sleep(200);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }

              Activity activity = getActivity();
              if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    resetColor();
                  }
                });
              }
              try {
                Thread.sleep(300);
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
              elapsedTimer.resume();
            }
          }.start();

          // No new decoy is armed once the real timer has finished, and onFinish of the real timer
          // cancels the current one.
          if(!isTimerDone){
            createFakeTimer();
          }
        }
      }

    }.create();
    
  }

  /**
   * Returns milliseconds. A draw of -2 with mean 7 and spread 5 gives -3, which becomes 3, so 3000
   * ms; large draws stop at 30 s.
   */
  private double calculateTime() {
    double calculatedValue = distributionMean + standardDis * new Random().nextGaussian();
    // Only an exact zero is changed; values just above zero pass through and setTimer's extra
    // second still applies.
    if (calculatedValue == 0) {
      calculatedValue = 1;
    }
    if (calculatedValue < 0) {
      calculatedValue = Math.abs(calculatedValue);
    }
    if (calculatedValue > 30) {
      calculatedValue = 30;
    }
    return (calculatedValue * 1000);
  }

  @Override
  public void onStart() {
    super.onStart();
    Log.d(TAG, "count " + count + " average " + average + " total " + total + " bestAverage " + bestAverage + " bestTime " + bestTime + " isFirstTimeUser " + isFirstTimeUser);
    mGaTracker.sendView("GamePlayFragment");
  }
  
  @Override
  public void onStop() {
    super.onStop();
  }

  private void resetColor() {
    b.setBackgroundDrawable(getResources().getDrawable(R.drawable.round_button2));
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    // Only ACTION_DOWN is timed, so the press is measured as the finger lands rather than on
    // release.
    if (view == b) {
      if (isTimerDone && tapState == 1) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          if (level == 1) {
            fakeTimer.cancel();
          }
          isFirstTimeUser = false;
          fin = System.currentTimeMillis();
          // Subtracts a fixed 20 ms; for example, start 1000 and fin 1350 give 330 ms, shown as
          // "0.33 s".
          long diff = fin - start - 20;
          tv.setText(String.valueOf((diff) / 1000.0) + " s");
          count++;
          total += diff;
          // Integer division in milliseconds; taps totalling 1652 ms over 5 give an average of
          // 330.
          average = total / count;
          tv_count.setText(String.valueOf(count) + "/5");
          tv_average.setText(" " + String.valueOf(average / 1000.0) + " s");
          if (diff < bestTime) {
            Log.d(TAG, "newBestTime");
            mBoolNewBest = true;
            bestTime = diff;
          }
          // Called for every timed tap, not just for a new best time.
          mListener.onNewBestTime(diff);
          b.setText(tapWhenReady);
          b.setBackgroundResource(R.drawable.round_button);
          tap = true;
          isTimerSet = false;
          tapState = 2;
          // Only levels 0 and 1 have a stored best average; any other level value passes the
          // switch unchanged, but the result is still reported.
          if (count == 5) {
            switch (level) {
              case 0:
                if (average < bestAverage)
                  bestAverage = average;
                break;
              case 1:
                if (average < bestAverage2)
                  bestAverage2 = average;
                break;
            }
            mListener.changeToWinFragment(true, average, mBoolNewBest, level);
          }

        }

      } else if (tapState == 1) {
        if (level == 1) {
          fakeTimer.cancel();
        }
        b.setText(tapWhenReady);
        elapsedTimer.cancel();
        b.setBackgroundResource(R.drawable.round_button);
        isTimerSet = false;
        tapState = 2;
        if(level == 1){
          tv.setText(penalty);
          total += 500;
        }
        else{
          tv.setText(tooSoon);
        }
        
      }
    }
    // Returning false leaves the event unconsumed, so the button's click handling still runs.
    return false;
  }

  @Override
  public void onResume() {
    super.onResume();
    actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
    // The navigation selection is applied again from the static level each time the fragment
    // resumes.
    actionBar.setSelectedNavigationItem(level + 1);
    // Any half-finished tap state is dropped on resume, with the delay and decoy it armed.
    tapState = 0;
    if (elapsedTimer != null) {
      elapsedTimer.cancel();
    }
    if (fakeTimer != null) {
      fakeTimer.cancel();
    }
    b.setText(tapWhenReady);
    b.setBackgroundResource(R.drawable.round_button);
    tv.setText("");

  }

  @Override
  public void onDetach() {
    if(elapsedTimer != null){
      elapsedTimer.cancel();
    }

    super.onDetach();
  }

  @Override
  public void onClick(View view) {
    if (getActivity() != null) {
      switch (view.getId()) {
        case R.id.button1:
          // Ignored while a delay is running (state 1), so repeated clicks do not stack timers.
          if (tapState == 0) {

            resetColor();
            setTimer();
            tapState = 1;
            tv.setText("");

          }
          break;
      }
    }
     // Runs on the release after a handled touch-down, so the press that ends an attempt never
     // starts the next one; a further click is needed.
     if(tapState == 2){
       tapState = 0;
     }
  }

  // Do something when a list item is selected

  @Override
  public boolean onNavigationItemSelected(int position, long id) {
    // Switching level clears the current round through reset.
    level = position - 1;
    reset();
    return true;
  }
}
