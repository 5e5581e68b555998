/*
 * Runs the timer on Robolectric's paused main looper. idleFor moves the clock, so
 * SystemClock.elapsedRealtime advances exactly by the amounts idled. finished counts onFinish
 * calls across every timer in a test.
 */
package com.talbevio.reaction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CountDownTimerWithPauseTest {
  int finished = 0;

  private CountDownTimerWithPause timer() {
    // The timer has 1000 ms and a 100 ms interval. runAtStart makes create() post the first tick
    // at once.
    return new CountDownTimerWithPause(1000, 100, true) {
      public void onTick(long millisUntilFinished) {
      }

      public void onFinish() {
        finished++;
      }
    }.create();
  }

  private void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
  }

  @Test
  public void pauseThenResumeFinishesLaterByTheTimePaused() {
    CountDownTimerWithPause timer = timer();
    idle(400);
    timer.pause();
    idle(5000);
    timer.resume();
    // 400 ms ran before the pause, so 600 ms remain. At 599 ms the tick sees 1 ms left; at 600 ms
    // millisLeft is 0 and onFinish runs.
    idle(599);
    assertEquals(0, finished);
    idle(1);
    assertEquals(1, finished);
  }

  @Test
  public void resumeAfterCancelOrWithoutPauseChangesNothing() {
    CountDownTimerWithPause cancelled = timer();
    // The timer is paused and then cancelled, so resume() meets mStopped and posts nothing.
    cancelled.pause();
    cancelled.cancel();
    cancelled.resume();
    idle(2000);
    assertEquals(0, finished);

    CountDownTimerWithPause running = timer();
    idle(500);
    // Resuming a running timer is ignored, so no second tick chain starts and the end stays at
    // 1000 ms.
    running.resume();
    idle(500);
    assertEquals(1, finished);
    // Resuming a finished timer is ignored too, so finished stays 1.
    running.resume();
    idle(2000);
    assertEquals(1, finished);
  }
}
