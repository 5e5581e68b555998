package com.google.analytics.tracking.android;

import android.util.Log;

/** Stand-in for Google Analytics v2's tracker: it logs each view it is sent. */
public class Tracker {
  static final String TAG = "GoogleAnalytics";
  private final String mTrackingId;

  Tracker(String trackingId) {
    mTrackingId = trackingId;
  }

  public void sendView(String screenName) {
    Log.i(TAG, mTrackingId + " view " + screenName);
  }
}
