package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Stand-in for Google Analytics v2, which no registry serves: it hands out trackers that log the
 * views they are sent instead of reporting them.
 */
public class GoogleAnalytics {

  public static GoogleAnalytics getInstance(Context context) {
    // Each call makes a new object here, unlike the real getInstance, which keeps one shared
    // instance.
    return new GoogleAnalytics();
  }

  public Tracker getTracker(String trackingId) {
    return new Tracker(trackingId);
  }
}
