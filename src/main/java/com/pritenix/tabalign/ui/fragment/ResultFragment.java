/*
 * Shows the finished alignment result and the next steps. It inflates the result layout, binds the
 * navigation and unit views, and redraws from the host's AlignmentData on refresh(10), onResume
 * and SHARE preference changes. The public static update methods fill any view tree carrying the
 * same ids, for the vertical and horizontal axes, with gap, offset, tolerance and per-foot values.
 * Clicks start soft or move adjustment or the report screen only when the measurement holds the
 * data each needs, otherwise dispatching code 2. The measurement field must be loaded, by refresh
 * or setUserVisibleHint, before clicks or nav updates, since both dereference it.
 */
package com.pritenix.tabalign.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritenix.logging.Logger;
import com.pritenix.logging.Logger.LogEvent;
import com.pritenix.comm.service.SensorBinder;
import com.pritenix.comm.service.transport.ServiceEvent;
import com.pritenix.comm.telegram.Telegram;
import com.pritenix.tabalign.R;
import com.pritenix.tabalign.storage.AlignmentData;
import com.pritenix.tabalign.storage.AlignmentData.Axis;
import com.pritenix.tabalign.storage.AlignmentData.MeasureMode;
import com.pritenix.tabalign.storage.AlignmentData.Side;
import com.pritenix.tabalign.storage.AlignmentData.ToleranceState;
import com.pritenix.tabalign.storage.AlignmentData.Units;
import com.pritenix.tabalign.ui.activity.DashboardActivity;
import com.pritenix.tabalign.ui.activity.ReportingActivity;
import com.pritenix.tabalign.ui.widget.ResultImageView;

public class ResultFragment extends BaseFragment
{
  private View                   rootView5;

  private AlignmentData          measurement    = null;
  /**
   * One stream at most on the notification stream, created with the fragment so it outlives each
   * view.
   */
  private SoundPool              soundPool      = new SoundPool(1,
                                                    AudioManager.STREAM_NOTIFICATION, 0);
  /**
   * Stays 0 until the load in onCreateView has run; shareResult plays only when it is non-zero.
   */
  private int                    soundId        = 0;
  /**
   * Parsed from the SHARE preference: 0 plays the sound and passes SHARE false to the report, 1
   * passes SHARE true, any other value does neither.
   */
  private long                   shareFlag      = 0;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Inflate the layout for this fragment
    super.onCreateView(inflater, container, savedInstanceState);
    // Later redraws look views up in this tree and skip work while it is null.
    rootView5 = inflater.inflate(R.layout.fr_result, container, false);

    bindClick(rootView5, R.id.navResMeasure);
    bindClick(rootView5, R.id.navShare);
    bindClick(rootView5, R.id.navSoft);
    bindClick(rootView5, R.id.navMove);

    bindClick(rootView5, R.id.textCouplDia);
    bindClick(rootView5, R.id.textCouplDiaRes);
    bindClick(rootView5, R.id.textUnitRes);

    // The sound is loaded again on each view creation, into the same pool.
    soundId = soundPool.load(getActivity(), R.raw.good, 1);

    return rootView5;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // Loads the measurement before loadShareFlag, which redraws through updateNavIcons and needs
    // measurement set.
    refresh(10);
    loadShareFlag(preferences);
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  public void onClick(View v)
  {
    if (v.getId() == R.id.navResMeasure)
    {
      if (navListener != null)
      {
        // The host is told first, then the activity dispatch runs, in both this and the adjust
        // branches.
        navListener.onFragmentAction(this, 200);
      }
      dispatchToActivity(0);
    }

    else if (v.getId() == R.id.navSoft)
    {
      // Soft adjustment needs a runout setup; without it only code 2 is dispatched and the mode is
      // left unchanged.
      if (measurement.hasRunoutSetup() == true)
      {
        Logger.logEvent(
          measurement.isReversed()
            ? LogEvent.DEMO_SOFT.toString()
            : LogEvent.MEAS_SOFT.toString());
        // Runout is started before the mode switch, so the adjust screen begins with the runout
        // state in place.
        measurement.startRunout();
        measurement.setMode(MeasureMode.eMEAS_ADJUST_SOFT);
        if (navListener != null)
        {
          navListener.onFragmentAction(this, 320);
        }
        dispatchToActivity(0);
      }
      else
      {
        dispatchToActivity(2);
      }
    }

    else if (v.getId() == R.id.navMove)
    {
      // Move adjustment needs both a filled entry and diameter and length, the same pair
      // updateNavIcons uses to dim the button.
      if ((measurement.isEntryFilled() == true) && (measurement.hasDiameterAndLength() == true))
      {
        Logger.logEvent(
          measurement.isReversed()
            ? LogEvent.DEMO_MOVE.toString()
            : LogEvent.MEAS_MOVE.toString());
        // The measurement is reset before entering move mode.
        measurement.reset();
        measurement.setMode(MeasureMode.eMEAS_ADJUST_MOVE);
        if (navListener != null)
        {
          navListener.onFragmentAction(this, 310);
        }
        dispatchToActivity(0);
      }
      else
      {
        dispatchToActivity(2);
      }
    }

    else if (v.getId() == R.id.navShare)
    {
      // Sharing needs only a filled entry.
      if (measurement.isEntryFilled() == true)
      {
        dispatchToActivity(0);
        shareResult();
      }
      else
      {
        dispatchToActivity(2);
      }
    }

    // unit switching
    else if (v.getId() == R.id.textCouplDia)
    {
      switchUnits();
    }
    else if (v.getId() == R.id.textCouplDiaRes)
    {
      switchUnits();
    }
    else if (v.getId() == R.id.textUnitRes)
    {
      toggleUnits();
    }
  }

  private void updateNavIcons()
  {
    // enable/disable buttons according to mode and operation
    if (rootView5 != null)
    {
      // The soft button is dimmed without a runout setup and shows the complete icon once all
      // runout is present.
      ImageView view = (ImageView) rootView5.findViewById(R.id.navSoft);
      setViewDimmed(view, !measurement.hasRunoutSetup());
      if (measurement.hasAllRunout() == true)
        view.setImageResource(R.drawable.nav_soft_complete);
      else
        view.setImageResource(R.drawable.nav_soft);

      setViewDimmed(rootView5.findViewById(R.id.navMove),
        !measurement.isEntryFilled() || !measurement.hasDiameterAndLength());
      setViewDimmed(rootView5.findViewById(R.id.navShare), !measurement.isEntryFilled());

      // Complete update
      updateResults(getActivity(), rootView5, measurement);
      rootView5.invalidate();
    }
  }

  /**
   * Unit labels are set before the values so both axes draw with the current units.
   */
  public static void updateResults(Context context, View rv, AlignmentData measurement)
  {
    setUnitLabels(context, rv);
    updateVerticalResults(rv, measurement, true);
    updateHorizontalResults(rv, measurement, true);
  }

  /**
   * The left side feeds the front foot and the right side the back foot, for both axes.
   */
  public static void updateVerticalResults(View rv, AlignmentData measurement, boolean showRes)
  {
    ((ResultImageView) rv.findViewById(R.id.v_machine_right)).showResult(measurement, Axis.eVER);

    // vertical
    setGapAndOffsetText(measurement, rv, R.id.v_result_gap,
      R.id.v_result_offset, Axis.eVER);
    setToleranceIcon(measurement, rv, R.id.tolVert, Axis.eVER);
    setFootText(measurement, rv, R.id.v_front_foot,
      R.id.v_front_foot_arrow, Axis.eVER, Side.eLEFT, showRes);
    setFootText(measurement, rv, R.id.v_back_foot,
      R.id.v_back_foot_arrow, Axis.eVER, Side.eRIGHT, showRes);
  }

  public static void updateHorizontalResults(View rv, AlignmentData measurement, boolean showRes)
  {
    ((ResultImageView) rv.findViewById(R.id.h_machine_right)).showResult(measurement, Axis.eHOR);

    // horizontal
    setGapAndOffsetText(measurement, rv, R.id.h_result_gap,
      R.id.h_result_offset, Axis.eHOR);
    setToleranceIcon(measurement, rv, R.id.tolHorz, Axis.eHOR);
    setFootText(measurement, rv, R.id.h_front_foot,
      R.id.h_front_foot_arrow, Axis.eHOR, Side.eLEFT, showRes);
    setFootText(measurement, rv, R.id.h_back_foot,
      R.id.h_back_foot_arrow, Axis.eHOR, Side.eRIGHT, showRes);
  }

  private static void setGapAndOffsetText(AlignmentData measurement, View rv, int gapId,
    int offsetId, Axis axis)
  {
    // The text shows the scaled deviation, but the background sign comes from the raw deviation;
    // zero counts as positive.
    boolean vert = (axis == Axis.eVER);
    TextView gapView = (TextView) rv.findViewById(gapId);
    gapView.setText(Units.formatDisplay(measurement.getScaledDeviation(axis)));
    if (measurement.getDeviation(axis) >= 0)
      gapView.setBackgroundResource(vert ? R.drawable.v_res_gap_pos : R.drawable.h_res_gap_pos);
    else
      gapView.setBackgroundResource(vert ? R.drawable.v_res_gap_neg : R.drawable.h_res_gap_neg);

    TextView offsetView = (TextView) rv.findViewById(offsetId);
    offsetView.setText(Units.formatDisplay(measurement.getLateralError(axis)));
    if (measurement.getLateralError(axis) >= 0)
      offsetView.setBackgroundResource(vert ? R.drawable.v_res_offset_pos : R.drawable.h_res_offset_pos);
    else
      offsetView.setBackgroundResource(vert ? R.drawable.v_res_offset_neg : R.drawable.h_res_offset_neg);
  }

  private static void setToleranceIcon(AlignmentData measurement, View rv, int id, Axis axis)
  {
    ImageView img = (ImageView) rv.findViewById(id);
    if (img != null)
    {
      // Only the three known states show an icon; any other state clears the image and hides it
      // while keeping its layout space.
      ToleranceState tolState = measurement.getCombinedTolerance(axis);
      if (tolState == ToleranceState.eTOLSTATE_BAD)
      {
        img.setImageResource(R.drawable.tol_bad);
        img.setVisibility(View.VISIBLE);
      }
      else if (tolState == ToleranceState.eTOLSTATE_ACCEPTABLE)
      {
        img.setImageResource(R.drawable.tol_acceptable);
        img.setVisibility(View.VISIBLE);
      }
      else if (tolState == ToleranceState.eTOLSTATE_EXCELLENT)
      {
        img.setImageResource(R.drawable.tol_excellent);
        img.setVisibility(View.VISIBLE);
      }
      else
      {
        img.setImageResource(0);
        img.setVisibility(View.INVISIBLE);
      }
    }
  }

  private static void setFootText(AlignmentData measurement, View rv, int footId,
    int arrowId, Axis axis, Side side, boolean showDir)
  {
    TextView foot = (TextView) rv.findViewById(footId);
    foot.setText(Units.formatUnitShort(measurement.getSideOffset(axis, side)));

    ImageView arrow = (ImageView) rv.findViewById(arrowId);
    if (showDir == true)
    {
      // A dead band of 0.005 hides small values: 0.004 hides the arrow, 0.01 shows the down arrow,
      // -0.02 shows the up arrow.
      if (measurement.getSideOffset(axis, side) > 0.005F)
      {
        arrow.setImageResource(R.drawable.res_down);
        arrow.setVisibility(View.VISIBLE);
      }
      else if (measurement.getSideOffset(axis, side) < -0.005F)
      {
        arrow.setImageResource(R.drawable.res_up);
        arrow.setVisibility(View.VISIBLE);
      }
      else
      {
        arrow.setVisibility(View.INVISIBLE);
      }
    }
    else
    {
      // With showDir false the arrow is hidden whatever the offset.
      arrow.setVisibility(View.INVISIBLE);
    }
  }

  private void shareResult()
  {
    // sound
    if (shareFlag == 0)
    {
      // The sound plays only when shareFlag is 0 and the sound id has been set.
      if (soundId != 0)
      {
        soundPool.play(soundId, 1, 1, 0, 0, 1);
      }
    }
    // The measurement is saved before the report activity starts.
    saveMeasurement();

    ((DashboardActivity) getActivity()).launchingExternal = true;

    Intent intent = new Intent(getActivity(), ReportingActivity.class);
    intent.putExtra("SHARE", shareFlag == 1);
    startActivity(intent);

    // Called right after startActivity so the report slides in with pop_in and no exit animation.
    getActivity().overridePendingTransition(R.anim.pop_in, 0);
  }

  @Override
  public void refresh(int changeTyp)
  {
    // Only change type 10 is handled; other types leave the screen as it is.
    if (changeTyp == 10)
    {
      measurement = getMeasurement();
      updateNavIcons();
    }
  }

  private void updateNavState()
  {
    // A button is passed on only when its action is currently possible, with soft and move also
    // needing a live connection; the others are passed as null.
    boolean isConnected = getCommController().isConnected(getCommService());
    applyStyles(rootView5,
      (measurement.hasAllRunout() == false && measurement.hasRunoutSetup() == true) && isConnected
        ? rootView5.findViewById(R.id.navSoft)
        : null,
      (measurement.isEntryFilled() == true && measurement.hasDiameterAndLength() == true) && isConnected
        ? rootView5.findViewById(R.id.navMove)
        : null,
      (measurement.isEntryFilled() == true) ? rootView5.findViewById(R.id.navShare) : null);
  }

  @Override
  protected void onPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    // Every preference change routed here re-reads SHARE and redraws, whatever the key.
    loadShareFlag(sharedPreferences);
  }

  private void loadShareFlag(SharedPreferences sharedPreferences)
  {
    try
    {
      // A missing preference reads as "0"; "1" gives 1, and a non-numeric value such as "abc"
      // falls back to 0.
      shareFlag = Long.parseLong(sharedPreferences.getString("SHARE", "0"));
    }
    catch (NumberFormatException e)
    {
      shareFlag = 0;
    }
    updateNavIcons();
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser)
  {
    super.setUserVisibleHint(isVisibleToUser);

    // Loaded measurements route by completeness: no entry sends code 200, an entry not fully
    // defined sends 100, and only a fully defined one enters adjust mode and updates the nav
    // state. A null measurement skips all of this.
    if (isVisibleToUser == true)
    {
      measurement = getMeasurement();
      if (measurement != null)
      {
        if (measurement.isEntryFilled() == false)
        {
          if (navListener != null)
          {
            navListener.onFragmentAction(this, 200);
          }
        }
        else if (measurement.isFullyDefined() == false)
        {
          if (navListener != null)
          {
            navListener.onFragmentAction(this, 100);
          }
        }
        else
        {
          measurement.setMode(MeasureMode.eMEAS_ADJUST);
          loadShareFlag(preferences);
          updateNavState();
        }
      }
    }
    // Runs on every visibility change, visible or not, and even when measurement is null.
    Logger.logMeasurement(measurement);
  }

  /**
   * Service events need no handling on this screen.
   */
  @Override
  public void onConnected(ServiceEvent event)
  {
  }

  @Override
  public void onResult(ServiceEvent event, SensorBinder.Result status)
  {
  }

  @Override
  public void onTelegram(ServiceEvent event, Telegram telegram)
  {
  }

  @Override
  public void onDisconnected(ServiceEvent event)
  {
  }
}
