/*
 * Counts down on a main-looper Handler. resume() fixes an end time from the time left and posts
 * mTick, which reposts itself until that end time has passed. pause() saves the time left and
 * drops the pending tick. cancel() drops it for good. create() must run first to load the full
 * time, and without runAtStart the timer then waits paused for resume(). The flags and times are
 * changed only under the object's lock, but onTick and onFinish are called after the lock is
 * released.
 */
package com.talbevio.reaction;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A countdown that can be paused and resumed. onTick comes every countDownInterval with the time
 * left and onFinish once when the time runs out, both on the main thread.
 */
public abstract class CountDownTimerWithPause {
  private final long mMillisOnTimer;
  private final long mCountDownInterval;
  private final boolean mRunAtStart;
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  /**
   * Elapsed-realtime instant when the count ends; it is only meaningful while not paused.
   */
  private long mStopTimeInFuture;
  /**
   * Time left, valid only while paused; create() and pause() set it.
   */
  private long mMillisLeft;
  private boolean mPaused;
  /** Set once the timer is cancelled or has finished: it never fires again. */
  private boolean mStopped;

  private final Runnable mTick = new Runnable() {
    @Override
    public void run() {
      long millisLeft;
      synchronized (CountDownTimerWithPause.this) {
        // This catches a tick that was already dequeued when pause() or cancel() took the lock.
        if (mStopped || mPaused) {
          return;
        }
        // The time left is read from the clock, not summed from intervals, so late ticks do not
        // skew it.
        millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
        if (millisLeft <= 0) {
          mStopped = true;
        } else {
          // The next tick is one interval away but never past the end: with 250 ms left and a 100
          // ms interval it comes in 100 ms, and with 40 ms left it comes in 40 ms.
          mHandler.postDelayed(this, Math.min(millisLeft, mCountDownInterval));
        }
      }
      // Only the run that set mStopped gets here with nothing left, so onFinish fires once.
      if (millisLeft <= 0) {
        onFinish();
      } else {
        onTick(millisLeft);
      }
    }
  };

  /**
   * Nothing runs until create() is called.
   */
  public CountDownTimerWithPause(long millisOnTimer, long countDownInterval, boolean runAtStart) {
    mMillisOnTimer = millisOnTimer;
    mCountDownInterval = countDownInterval;
    mRunAtStart = runAtStart;
  }

  public abstract void onTick(long millisUntilFinished);

  public abstract void onFinish();

  /** Sets the full time on the timer, held until resume() unless runAtStart was given. */
  public synchronized CountDownTimerWithPause create() {
    mMillisLeft = mMillisOnTimer;
    // Marking the timer paused lets resume() start it, since resume() only acts on a paused timer.
    mPaused = true;
    if (mRunAtStart) {
      resume();
    }
    return this;
  }

  public synchronized void pause() {
    if (!mStopped && !mPaused) {
      // With an end at 10600 and a pause at 10200, 400 ms is kept.
      mMillisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
      mPaused = true;
      mHandler.removeCallbacks(mTick);
    }
  }

  /** Goes on from a pause; a timer that is running, cancelled or finished is left as it is. */
  public synchronized void resume() {
    if (!mStopped && mPaused) {
      mPaused = false;
      // The end moves by the paused span: 600 ms left, resumed at 15200, ends at 15800.
      mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisLeft;
      mHandler.post(mTick);
    }
  }

  public synchronized void cancel() {
    // This also works on a paused timer. Afterwards resume() refuses, because it checks mStopped.
    mStopped = true;
    mHandler.removeCallbacks(mTick);
  }
}
