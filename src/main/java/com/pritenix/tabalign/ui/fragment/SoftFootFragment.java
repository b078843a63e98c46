/*
 * Drives the soft-foot check: the user picks one of four machine feet, the fragment requests
 * sensor telegrams, and each status reply updates the stored alignment data and the foot labels.
 * Tapping a quadrant of the machine image or a foot label both lead to onClick(int). That method
 * arms pendingMeasure, so the next status reply at the reference angle shows the wrench overlay
 * for that foot. currentFoot, pendingMeasure, device and measurement are shared between the touch
 * handlers and the telegram callbacks. measurement must be loaded by refresh(10) before either
 * runs.
 */
package com.pritenix.tabalign.ui.fragment;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritenix.comm.listener.MeasureListener;
import com.pritenix.comm.telegram.Telegram;
import com.pritenix.comm.protocol.telegram.DeviceStatus;
import com.pritenix.comm.service.SensorBinder;
import com.pritenix.comm.service.transport.ServiceEvent;
import com.pritenix.tabalign.R;
import com.pritenix.tabalign.TabAlign;
import com.pritenix.tabalign.storage.AlignmentData;
import com.pritenix.ui.widget.AppProgressDialog;
import com.pritenix.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class SoftFootFragment extends BaseFragment implements View.OnTouchListener, MeasureListener
{
    /**
     * Indexed by foot number: 0 left back, 1 right back, 2 left front, 3 right front, the same
     * numbering that onTouch derives from quadrants and labelIds uses.
     */
    private static final int[] wrenchDrawables = new int[] {
        R.drawable.sa_softfoot_wrenchleftback,
        R.drawable.sa_softfoot_wrenchrightback,
        R.drawable.sa_softfoot_wrenchleftfront,
        R.drawable.sa_softfoot_wrenchrightfront,
    };

    private static final int[] labelIds = new int[] {
        R.id.labelLeftBack,
        R.id.labelRightBack,
        R.id.labelLeftFront,
        R.id.labelRightFront,
    };
    
    /**
     * Selected foot as an index into wrenchDrawables and labelIds, or -1 when none is selected;
     * kept in the app extras under CurrentSoftFoot across pause and resume.
     */
    private int             currentFoot  = -1;
    /**
     * Set when a foot is picked at the reference angle, and cleared by the first status reply that
     * then has a runout value, so the wrench is shown once per pick.
     */
    private boolean         pendingMeasure = false;
    /**
     * Latest sensor status decoded from a status reply; null until the first reply arrives.
     */
    private DeviceStatus    device;
    private AlignmentData measurement;
    private AppProgressDialog progressDialog = null;
    private View            rootView7   = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
	super.onCreateView(inflater, container, savedInstanceState);
        
        rootView7 = inflater.inflate(R.layout.fr_soft, container, false);

        bindClick(rootView7, R.id.navOK);
        bindClick(rootView7, R.id.navSoftMeasure);

        for (int i = 0; i < labelIds.length; i++) {
            bindClick(rootView7, labelIds[i]);
        }

        bindClick(rootView7, R.id.textUnitRes);
        rootView7.findViewById(R.id.softMachine).setOnTouchListener(this);
        
        getActivity(); 

        return rootView7;
    }
    
    @Override
    public void onResume()
    {
	super.onResume();
	
	currentFoot = TabAlign.getInstance().getExtras().getInt("CurrentSoftFoot", -1);
	// Mode 10 reloads measurement, which the click and telegram handlers use without a null check.
	this.refresh(10);
    }
    
    @Override
    public void onPause()
    {
	TabAlign.getInstance().getExtras().putInt("CurrentSoftFoot", currentFoot);
	super.onPause();
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
	// Consuming the down event is needed for the view to receive the matching up event, where the
	// foot is chosen.
	if (event.getAction() == MotionEvent.ACTION_DOWN)
	    return true;
	
	if (event.getAction() != MotionEvent.ACTION_UP)
	    return false;
	
	int hw = v.getWidth();
	int hh = v.getHeight();
	// Left half gives 0 on top and 2 below; right half gives 1 on top and 3 below. For example, a
	// 400 by 300 view tapped at (300, 50) is in the right half and the top half, so the foot is 1.
	int wnum = event.getX() < (hw / 2) ?
			   event.getY() < (hh / 2) ? 0 : 2 :
			   event.getY() < (hh / 2) ? 1 : 3;
	this.onClick(wnum);
	
	return true;
    }
    
    /**
     * With no runout value stored, a pick either starts a measurement at the reference angle or
     * returns to setup. With a value stored, any tap clears it and resets the wrench state.
     */
    public void onClick(int w)
    {
	if (!measurement.hasRunoutValue()) {
	    currentFoot = w;
	
	    if (measurement.isAtRefAngle(device)) {
		showProgress();
		TabAlign.getInstance().getExtras().putBoolean("SoftfootUsed", true);
		// The reference angle is captured before the runout point is set; the wrench appears
		// later, from onTelegram.
		measurement.captureRefAngle(device);
		measurement.setRunoutPoint(currentFoot, device);
		pendingMeasure = true;
	    } else {
		// Not at the reference angle, so the measurement falls back to setup mode and the activity
		// is sent code 2.
		measurement.setMode(AlignmentData.MeasureMode.eMEAS_SETUP_SOFT);
		dispatchToActivity(2);
	    }
	} else {
	    measurement.clearRunout();
	    setWrenchState(false);
	}
    }
    
    /**
     * Enabled highlights the selected foot with the wrench, plays the screw-up animation and swaps
     * the OK icon; disabled hides the wrench, deselects the foot and plays the screw-down
     * animation. The activity is sent 1 or 0 accordingly.
     */
    private void setWrenchState(boolean enabled)
    {
	if (enabled) {
	    ImageView wrench = (ImageView)rootView7.findViewById(R.id.wrenchOverlay);
	    // currentFoot must be 0 to 3 here, since it indexes both arrays.
	    wrench.setImageResource(wrenchDrawables[currentFoot]);
	    wrench.setVisibility(View.VISIBLE);

	    applyStyles(rootView7, new Object[] {
			    wrench,
			    rootView7.findViewById(labelIds[currentFoot]) });

	    ImageView screw = (ImageView) findActivityView(R.id.screwUp);
	    // The drawable is cast to AnimationDrawable and started, so the screw resources must be
	    // animation lists.
	    screw.setImageResource(R.drawable.screw_up);
	    ((AnimationDrawable) screw.getDrawable()).start();
	    dispatchToActivity(1);

	    ImageView nav = (ImageView) rootView7.findViewById(R.id.navOK);
	    if (nav != null)
		nav.setImageResource(R.drawable.nav_measure);
	} else {
	    if (currentFoot != -1) {
		ImageView wrench = (ImageView)rootView7.findViewById(R.id.wrenchOverlay);
		wrench.setVisibility(View.INVISIBLE);
		// Cleared before updateLabels, so every foot still lacking a valid value is highlighted
		// rather than a single foot.
		currentFoot = -1;
	    }

	    updateLabels();

	    ImageView screw = (ImageView) findActivityView(R.id.screwUp);
	    screw.setImageResource(R.drawable.screw_down);
	    ((AnimationDrawable) screw.getDrawable()).start();
	    dispatchToActivity(0);
        }
    }
    
    @Override
    public void onClick(View v)
    {
	// Every click first sends 0 to the activity; the id checks below are independent, and only the
	// matching one acts.
	dispatchToActivity(0);
	if (v.getId() == R.id.navSoftMeasure) {
	    if (navListener != null)
		navListener.onFragmentAction(this, 200);
	}
	
	if (v.getId() == R.id.navOK) {
	    if (navListener != null)
		navListener.onFragmentAction(this, 320); 
	}

	for (int i = 0; i < labelIds.length; i++)
	    if (v.getId() == labelIds[i])
		onClick(i);

	if (v.getId() == R.id.textUnitRes)
	    toggleUnits();
    }
    
    private void refreshResults()
    {
	bindResults(getActivity(), rootView7, measurement);
    }
    
    /**
     * Static, so any view that holds the four foot labels and the tolerance image can show the
     * runout values and the tolerance state; labels missing from the view are skipped.
     */
    public static void bindResults(Context context, View view, AlignmentData measurement)
    {
	setUnitLabels(context, view);

	final int[] foots = new int[] {
	    R.id.labelLeftBack, 
	    R.id.labelRightBack, 
	    R.id.labelLeftFront, 
	    R.id.labelRightFront
	};
	
	for (int i = 0; i < 4; i++) {
	    TextView  footText  = (TextView)view.findViewById(foots[i]);
	    
	    if (footText != null && measurement != null)
		footText.setText(AlignmentData.Units.formatDisplay(measurement.getRunoutValue(i)));
	}

	ImageView softTruck = (ImageView)view.findViewById(R.id.softTolerance);
	if (softTruck != null) {
	    switch (measurement.getRunoutTolerance()) {
	    case eTOLSTATE_BAD:
		softTruck.setVisibility(View.VISIBLE);
		softTruck.setImageResource(R.drawable.tol_bad);
		break;
	    case eTOLSTATE_ACCEPTABLE:
		softTruck.setVisibility(View.VISIBLE);
		softTruck.setImageResource(R.drawable.tol_acceptable);
		break;
	    case eTOLSTATE_EXCELLENT:
		softTruck.setVisibility(View.VISIBLE);
		softTruck.setImageResource(R.drawable.tol_excellent);
		break;
	    default:
		softTruck.setVisibility(View.INVISIBLE);
		break;
	    }
	}
    }
    
    @Override
    public void refresh(int mode)
    {
	super.refresh(mode);
	if (mode == 10)
	    measurement = getMeasurement();
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
	super.setUserVisibleHint(isVisibleToUser);
	// On becoming visible with a controller present, it requests ID and info telegrams and shows
	// progress until a valid sample exists. Without a controller, it returns to setup mode and
	// sends action 500.
	if (isVisibleToUser) {
	    if (getCommController() != null) {
		getCommController().sendTelegram(getCommService(), getCommHandler().createIdRequest(4));
		getCommController().sendTelegram(getCommService(), getCommHandler().createInfo(), 800L);
		if (!AlignmentData.isValidSample(device))
		    showProgress();
		this.updateLabels();
		this.refreshResults();
	    } else {
		if (measurement != null)
		    measurement.setMode(AlignmentData.MeasureMode.eMEAS_SETUP_SOFT);
		if (navListener != null)
		    navListener.onFragmentAction(this, 500);
	    }
	}
	
	Logger.log(measurement);
    }
    
    /**
     * With no foot selected, each label whose runout value is invalid is styled together with its
     * background; otherwise only the selected label is. The wrench overlay joins a non-empty list,
     * and if the list is empty only the OK button is styled.
     */
    private void updateLabels()
    {
	List<Object> searchviews = new ArrayList<Object>();

	if (currentFoot == -1) {
	    if (measurement != null)
		for (int i = 0; i < 4; i++)
		    if (!AlignmentData.isValid(measurement.getRunoutValue(i))) {
			TextView  footText = (TextView)findActivityView(labelIds[i]);
			if (footText != null) {
			    Drawable disabled = footText.getBackground();
			    searchviews.add(footText);
			    searchviews.add(disabled);
			}
		    }
	} else {
	    TextView  footText = (TextView)findActivityView(labelIds[currentFoot]);
	    if (footText != null) {
		Drawable disabled = footText.getBackground();
		searchviews.add(footText);
		searchviews.add(disabled);
	    }
	}

	if (rootView7 != null) {
	    if (!searchviews.isEmpty()) {
		searchviews.add((ImageView)rootView7.findViewById(R.id.wrenchOverlay));
		applyStyles(rootView7, searchviews.toArray(new Object[searchviews.size()]));
	    } else {
		applyStyles(rootView7, new Object[] { findActivityView(R.id.navOK) });
	    }
	}
    }
    
    private void showProgress()
    {
	if (progressDialog == null) {
            progressDialog = AppProgressDialog.showProgress(
        	    getActivity(), "", getResources().getString(R.string.progress_tele), true, true);
	    // Styles stay reset while the dialog is open; hideProgress reapplies them through
	    // updateLabels.
	    resetStyles();
	}
    }
    private void hideProgress()
    {
	if (progressDialog != null) {
	    progressDialog.dismiss();
	    progressDialog = null;
	    updateLabels();
	}
    }
    
    @Override
    public void onConnected(ServiceEvent e)
    {
	if (this.getCommController() != null) {
	    getCommController().sendTelegram(getCommService(), getCommHandler().createIdRequest(4));
	    getCommController().sendTelegram(getCommService(), getCommHandler().createInfo(), 800L);
	    if (!AlignmentData.isValidSample(device))
		showProgress();
	    this.updateLabels();
	    this.refreshResults();
	}
    }

    @Override
    public void onDisconnected(ServiceEvent e)
    {
    }

    @Override
    public void onTelegram(ServiceEvent e, Telegram t)
    {
	// Only status replies are handled; the dialog is closed and the decoded status is forwarded
	// before any decision.
	if (getCommHandler().isStatusReply(t)) {
	    hideProgress();
	    device = getCommHandler().toMeasurement(t);
	    sendMeasurement(measurement, device);
	    if (measurement.isAtRefAngle(device)) {
		if (measurement.isReversed()) {
		    // In reversed mode the reference angle is taken once, from the first reply at that
		    // angle.
		    if (!measurement.hasRefAngleSet()) {
			measurement.captureRefAngle(device);
		    }
		}
		if (measurement.hasRunoutValue()) {
		    // Each reply recomputes the runout point for currentFoot; the wrench is shown only on
		    // the first reply after a pick.
		    measurement.computeRunoutPoint(currentFoot, device);
		    if (pendingMeasure) {
			setWrenchState(true);
			pendingMeasure = false;
		    }
		}
		
		this.refreshResults();
	    } else {
		// Outside the reference angle the measurement returns to setup mode and the listener gets
		// action 500.
		measurement.setMode(AlignmentData.MeasureMode.eMEAS_SETUP_SOFT);
		if (navListener != null)
		    navListener.onFragmentAction(this, 500);
	    }
	}
    }

    @Override
    public void onResult(ServiceEvent e, SensorBinder.Result r)
    {
	switch (r) {
	// A broken connection sends 2 to the activity, closes the dialog and switches to the soft-foot
	// adjust mode before action 500; other results are ignored.
	case erCONNECTION_BROKEN:
	    this.dispatchToActivity(2);
	    this.hideProgress();
	    Logger.log("SoftFrag: ConnectionBroken");
	    if (measurement != null) {
		measurement.setMode(AlignmentData.MeasureMode.eMEAS_ADJUST_SOFT);
	    }
	    if (navListener != null)
		navListener.onFragmentAction(this, 500);
	    break;
	default:
	    break;
	}
    }
}
