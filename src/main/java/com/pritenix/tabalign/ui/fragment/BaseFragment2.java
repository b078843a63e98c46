/*
 * Provides a base for fragments that highlight tapped views, track their host activity and react
 * to shared preference changes. onCreateView sets up the preferences, the touch listener and the
 * tint filter, so bindClick should run after it. Each bound view then gets this fragment as click
 * listener and a touch listener that tints it on press and untints it on release or cancel.
 * onAttach and onDetach keep the activity and navListener fields in step with the host, and
 * preference changes either reload units and refresh or go to the onPreferenceChanged hook.
 */
package com.pritenix.tabalign.ui.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritenix.tabalign.storage.AlignmentData;
import com.pritenix.tabalign.storage.AlignmentData.Units;
import com.pritenix.tabalign.ui.activity.FragmentHost;
import com.pritenix.tabalign.ui.activity.SmallActivity;

public abstract class BaseFragment2 extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener,
  View.OnClickListener
{
  protected View           rootView          = null;

  protected FragmentHost   navListener       = null;
  protected Activity       activity          = null;
  protected View           highlightedView   = null;

  protected SharedPreferences preferences    = null;

  private ColorFilterTouchListener touchListener   = null;
  private ColorMatrixColorFilter   highlightFilter = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The plain Fragment implementation returns null here, so rootView starts null and subclasses
    // inflate their own layout after calling this.
    rootView = super.onCreateView(inflater, container, savedInstanceState);
    // Keeps this instance across configuration changes, so fields set here survive activity
    // recreation.
    setRetainInstance(true);
    preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    touchListener = new ColorFilterTouchListener();
    // The 4x5 matrix keeps red and alpha, scales green by 0.6 and blue by 0.2, tinting toward
    // orange; white (255,255,255) becomes (255,153,51).
    highlightFilter = new
      ColorMatrixColorFilter(new float[]
        { 1, 0, 0, 0, 0,
          0, 0.6F, 0, 0, 0,
          0, 0, 0.2F, 0, 0,
          0, 0, 0, 1f, 0
        });

    return rootView;
  }

  @Override
  public void onClick(View v)
  {
  }

  protected void bindClick(View parentview, int id)
  {
    // Ids missing from the layout are skipped, so layouts may omit some bound views.
    View view = parentview.findViewById(id);
    if (view != null)
    {
      view.setOnClickListener(this);
      view.setOnTouchListener(touchListener);
    }
  }

  /**
   * Searches a view inside the parent activity.
   *
   * @param id - the view id
   * @return the view
   */
  protected View findActivityView(int id)
  {
    // activity is null before onAttach and after onDetach, and then no view is found.
    if (activity != null)
    {
      return activity.findViewById(id);
    }
    return null;
  }

  public void refresh(int changeTyp)
  {
  }

  protected AlignmentData getMeasurement()
  {
    FragmentActivity activ = this.getActivity();
    // Only a SmallActivity host supplies the controller; any other host, or none, yields null.
    if (activ instanceof SmallActivity)
    {
      return ((SmallActivity) activ).getController();
    }
    return null;
  }

  protected void saveMeasurement()
  {
    AlignmentData measurement = getMeasurement();
    FragmentActivity activ = this.getActivity();
    if (activ instanceof SmallActivity)
    {
      ((SmallActivity) activ).closeController(measurement);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    // A UNITS change reloads the unit setting before refresh(10) so the redraw uses the new units;
    // every other key goes to the onPreferenceChanged hook.
    if (key.equals("UNITS"))
    {
      Units.loadUnit(getActivity());
      refresh(10);
    }
    else
    {
      onPreferenceChanged(sharedPreferences, key);
    }
  }

  protected void onPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
  }

  protected void setHighlight(View target, boolean onOff)
  {
    if (target != null)
    {
      // Image views are tinted on the image, text views with a background on the background, and
      // text views without one by switching the text colour between orange-red and black.
      if (target instanceof ImageView)
      {
        ImageView img = (ImageView) target;
        if (onOff == true)
          img.setColorFilter(highlightFilter);
        else
          img.clearColorFilter();
      }
      else if (target instanceof TextView)
      {
        Drawable filtDraw = target.getBackground();
        if (filtDraw != null)
        {
          if (onOff == true)
            filtDraw.setColorFilter(highlightFilter);
          else
            filtDraw.clearColorFilter();
        }
        else
        {
          TextView txt = (TextView) target;
          if (onOff == true)
            txt.setTextColor(Color.rgb(255, 64, 16));
          else
            txt.setTextColor(Color.BLACK);
        }
      }
      // Turning any view off clears highlightedView, whichever view it held.
      if (onOff == true)
        this.highlightedView = target;
      else
        this.highlightedView = null;
    }
  }

  private class ColorFilterTouchListener implements View.OnTouchListener
  {
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
      switch (event.getAction())
      {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
          setHighlight(v, false);
          break;

        case MotionEvent.ACTION_DOWN:
          setHighlight(v, true);
          break;
      }

      // return so that the click is fired after this event.
      return false;
    }
  }

  @Override
  public void onAttach(Activity activity)
  {
    // The host is stored and notified through onFragmentReady before super.onAttach runs; a host
    // that is not a FragmentHost leaves navListener null.
    this.activity = activity;
    if (this.activity instanceof FragmentHost)
    {
      this.navListener = (FragmentHost) activity;
      ((FragmentHost) this.activity).onFragmentReady(this);
    }
    super.onAttach(activity);
  }

  @Override
  public void onDetach()
  {
    // The host is notified through onFragmentReady before both fields are cleared, after which
    // findActivityView returns null.
    if (this.activity instanceof FragmentHost)
      ((FragmentHost) this.activity).onFragmentReady(this);
    this.navListener = null;
    this.activity = null;
    super.onDetach();
  }

  /**
   * Visibility hints are ignored at this level.
   */
  public void setUserVisibleHint(boolean isVisibleToUser)
  {
  }
}
