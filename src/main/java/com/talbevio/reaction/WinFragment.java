/*
 * Built through newInstance, which packs the round's average in milliseconds, its new-best flag
 * and its level into the fragment's arguments. Those arguments come back when the fragment is
 * recreated. onCreateView reads them into the views. "Play again" has the host MainActivity start
 * a fresh game screen.
 */
package com.talbevio.reaction;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The result screen of a round: its average, its level and whether it set a new best time. */
public class WinFragment extends Fragment implements View.OnClickListener {
  static final String ARG_AVERAGE = "average";
  static final String ARG_NEW_BEST = "newBest";
  static final String ARG_LEVEL = "level";

  /**
   * Passing the values as arguments instead of fields lets them outlive recreation of the
   * fragment.
   */
  static WinFragment newInstance(long averageTime, boolean newBest, int level) {
    Bundle args = new Bundle();
    args.putLong(ARG_AVERAGE, averageTime);
    args.putBoolean(ARG_NEW_BEST, newBest);
    args.putInt(ARG_LEVEL, level);
    WinFragment fragment = new WinFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_win, container, false);
    // The average is in milliseconds, so 230 shows as " 0.23 s". Level 0 picks entry 1 of
    // level_spinner, which is "Normal" in the tests.
    Bundle args = getArguments();
    ((TextView) v.findViewById(R.id.win_average))
        .setText(" " + String.valueOf(args.getLong(ARG_AVERAGE) / 1000.0) + " s");
    // Dropdown position is level + 1.
    ((TextView) v.findViewById(R.id.win_level))
        .setText(getResources().getStringArray(R.array.level_spinner)[args.getInt(ARG_LEVEL) + 1]);
    // GONE, unlike INVISIBLE, leaves no space when the round set no new best.
    v.findViewById(R.id.win_new_best).setVisibility(args.getBoolean(ARG_NEW_BEST) ? View.VISIBLE : View.GONE);
    v.findViewById(R.id.play_again).setOnClickListener(this);
    return v;
  }

  /**
   * The cast holds only while MainActivity hosts this fragment.
   */
  @Override
  public void onClick(View view) {
    ((MainActivity) getActivity()).showGame();
  }
}
