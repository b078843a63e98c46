/*
 * Drives a sensor measurement screen. It picks a layout from the stored measurement mode, moves
 * AlignmentData through its MeasureMode states on taps, and updates the monitor marker, prism
 * arrows, clock zones and animation frames from telegrams. Mode changes made through tryEnterState
 * need a connected controller and then call refreshUi. onTelegram moves the adjust and setup modes
 * forward after stableThreshold qualifying status replies in a row. takePoint only marks a pending
 * octant; the octant is recorded when a session-end telegram arrives, after three octants
 * showComplete requests a snapshot, and a detail reply stores the DeviceSettings. One
 * progressDialog field serves both the connecting and the telegram spinner.
 */
package com.pritenix.tabalign.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.pritenix.comm.listener.MeasureListener;
import com.pritenix.comm.service.SensorBinder;
import com.pritenix.comm.service.transport.ServiceEvent;
import com.pritenix.comm.telegram.Telegram;
import com.pritenix.comm.protocol.telegram.DeviceSettings;
import com.pritenix.comm.protocol.telegram.DeviceStatus;
import com.pritenix.logging.Logger;
import com.pritenix.tabalign.R;
import com.pritenix.tabalign.storage.AlignmentData;
import com.pritenix.tabalign.storage.AlignmentData.MeasureMode;
import com.pritenix.tabalign.storage.ConnectionSetupStore;
import com.pritenix.tabalign.ui.activity.BaseActivity;
import com.pritenix.tabalign.ui.widget.SetupImageView;
import com.pritenix.ui.activity.BluetoothActivity;
import com.pritenix.ui.widget.AppProgressDialog;
import com.pritenix.ui.widget.MonitorMarker;
import com.pritenix.ui.widget.MonitorView;

/**
 * Sensor fragment: connects to the sensor and takes the measurement points.
 */
public class SensorFragment extends BaseFragment implements MeasureListener
{
	/**
	 * The two faces of mainSwitcher; switchImage moves between them by comparing the id of the
	 * child shown now.
	 */
	private enum ImageMode
	{
		AdjustImage, MeasureImage
	};

	private ViewSwitcher mainSwitcher; // switches between adjust image and measure image

	private ImageView prismImageView;  // prism animation
	private ImageView sensorImageView; // sensor animation
	/**
	 * Root of the inflated layout; every findViewById goes through it, so all view methods need
	 * onCreateView to have run first.
	 */
	private View rootView6;

	/**
	 * Shared measurement state, reloaded by refresh(10); its mode chooses the branch in onClick,
	 * onTelegram and refreshUi.
	 */
	private AlignmentData measureState;
	/** octants that already have a measured point. */
	private boolean[] measuredPoints = { false, false, false, false, false, false, false, false };

	/** index of last octant to get a sample from */
	private int pendingPoint = -1;

	/**
	 * Set by a poll-end telegram. The next status reply then gets the previous sample's truncated
	 * temperature value times ten written into it, and the flag is cleared.
	 */
	private boolean pendingReset = false;

	/** counter to confirm one sample, regardless if move state or not. */
	private int stableCount = 0; 

	/** compare stableCount with this value to evaluate a sample as "stable" */
	private int stableThreshold = 10;

	
	/**  waiting-spinner both for connect and active tele dialog box  */
	private AppProgressDialog progressDialog = null;

	/**
	 * Package used with getIdentifier to resolve drawable and id names built at run time.
	 */
	private String packageName = null;

	/**
	 * True when fr_setup was inflated (move or soft mode). It is set only in onCreateView and
	 * never cleared, so it reflects the mode at inflation time.
	 */
	private boolean setupMode;

	/**
	 * Last status decoded in onTelegram; null before the first reply and after a navSensor tap.
	 * Passed to tryEnterState for the error-flag and reference-angle checks.
	 */
	private DeviceStatus currentMeasurement = null;

	/** Inflates fr_setup in move or soft mode, fr_sensor otherwise, and binds the click handlers. */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		measureState = getMeasurement();
		// Defaults to fr_sensor; a null measurement also keeps this layout and leaves setupMode
		// false.
		int frSensor = R.layout.fr_sensor;

		if (measureState != null)
		{
			MeasureMode mode = measureState.getMode();

			if (AlignmentData.isMoveMode(mode) || AlignmentData.isSoftMode(mode))
			{
				setupMode = true;
				frSensor = R.layout.fr_setup;
			}
		}

		/* body of this fragment e.g. the dialog screen R.layout.fr_sensor or fr_setup.  */
		rootView6 = inflater.inflate(frSensor, container, false);

		prismImageView = (ImageView) rootView6.findViewById(R.id.prismImage);
		sensorImageView = (ImageView) rootView6.findViewById(R.id.sensorImage);

		mainSwitcher = (ViewSwitcher)rootView6.findViewById( R.id.bigSwitcher);

		// bigSwitcher and monitorView share one onClick branch, so tapping either image has the
		// same effect.
		bindClick(rootView6, R.id.monitorView);
		bindClick(rootView6, R.id.bigSwitcher );
		bindClick(rootView6, R.id.navDimension);
		bindClick(rootView6, R.id.navResult);
		bindClick(rootView6, R.id.navSensor);
		bindClick(rootView6, R.id.navTakePoint);

		packageName = getActivity().getPackageName();

		// Both fr_sensor and fr_setup must contain a monitorView, since m is used without a null
		// check.
		MonitorView m = (MonitorView) rootView6.findViewById(R.id.monitorView);
		m.setReferenceSize(5.5f);
		m.setScaleAndShape(1.0f, 1);
		m.setFitToBounds(true);

		return rootView6;
	}

	/**
	 * Routes taps by view id. The image and monitor branch does nothing unless the controller
	 * reports a connection, while navDimension and navSensor act in any state.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.bigSwitcher:
			case R.id.monitorView:
				if ( getCommController() != null && getCommController().isConnected( getCommService() ) )
				{
					// In measure mode a tap takes a point; in the adjust modes it tries the next
					// state, e.g. eMEAS_ADJUST to eMEAS_MEASURE, eMEAS_ADJUST_SOFT to
					// eMEAS_SETUP_SOFT.
					if (measureState.getMode() == MeasureMode.eMEAS_MEASURE)
					{
						takePoint();
					}
					else if (measureState.getMode() == MeasureMode.eMEAS_ADJUST)
					{
						if (tryEnterState(MeasureMode.eMEAS_MEASURE, currentMeasurement))
						{
							dispatchToActivity(1);
						}
						else
						{
							dispatchToActivity(2);
						}
					}
					else if (measureState.getMode() == MeasureMode.eMEAS_ADJUST_SOFT)
					{
						if (tryEnterState(MeasureMode.eMEAS_SETUP_SOFT, currentMeasurement))
						{
							dispatchToActivity(1);
						}
						else
						{
							dispatchToActivity(2);
						}
					}
					else if (measureState.getMode() == MeasureMode.eMEAS_SETUP_SOFT || measureState.getMode() == MeasureMode.eMEAS_SOFT)
					{
						// From setup soft or active soft the target is eMEAS_SOFT, which needs a
						// sample without error flags at the reference angle; on success the
						// listener gets action 200.
						if (tryEnterState(MeasureMode.eMEAS_SOFT, currentMeasurement))
						{
							dispatchToActivity(1);

							if (navListener != null)
							{
								navListener.onFragmentAction(this, 200);
							}
						}
						else
						{
							dispatchToActivity(2);
						}
					}
					else if (measureState.getMode() == MeasureMode.eMEAS_ADJUST_MOVE)
					{
						if (tryEnterState(MeasureMode.eMEAS_SETUP_MOVE, currentMeasurement))
						{
							dispatchToActivity(1);
						}
						else
						{
							dispatchToActivity(2);
						}
					}
					else if (measureState.getMode() == MeasureMode.eMEAS_SETUP_MOVE || measureState.getMode() == MeasureMode.eMEAS_MOVE)
					{
						if (tryEnterState(MeasureMode.eMEAS_MOVE, currentMeasurement))
						{
							dispatchToActivity(1);

							if (navListener != null)
							{
								navListener.onFragmentAction(this, 200);
							}
						}
						else
						{
							dispatchToActivity(2);
						}
					}
					else if (measureState.getMode() == MeasureMode.eMEAS_MEASURE_COMPLETE)
					{
						// With the measurement complete, a tap sends the snapshot request again
						// through showComplete.
						dispatchToActivity(0);

						showComplete();
					}
				}
				break;

			// Action 100 is also sent from setUserVisibleHint when the measurement is not fully
			// defined.
			case R.id.navDimension:
				if (navListener != null)
				{
					navListener.onFragmentAction(this, 100);
				}
				dispatchToActivity(0);
				break;

			case R.id.navResult:
				// In soft or move modes navResult sends action 300 only if tryEnterState succeeds.
				// In adjust move or adjust soft it is refused. In other modes it depends on
				// isEntryFilled.
				if (measureState.getMode() == MeasureMode.eMEAS_SETUP_SOFT || measureState.getMode() == MeasureMode.eMEAS_SOFT)
				{
					if (tryEnterState(MeasureMode.eMEAS_SOFT, currentMeasurement))
					{
						if (navListener != null)
						{
							navListener.onFragmentAction(this, 300);
						}
					}
				}
				else if (measureState.getMode() == MeasureMode.eMEAS_SETUP_MOVE || measureState.getMode() == MeasureMode.eMEAS_MOVE)
				{
					if (tryEnterState(MeasureMode.eMEAS_MOVE, currentMeasurement))
					{
						if (navListener != null)
						{
							navListener.onFragmentAction(this, 300);
						}
					}
				}
				else if (measureState.getMode() == MeasureMode.eMEAS_ADJUST_MOVE || measureState.getMode() == MeasureMode.eMEAS_ADJUST_SOFT) {
					dispatchToActivity(2);
				}
				else if ( measureState.isEntryFilled() )
				{
					if (navListener != null)
					{
						navListener.onFragmentAction(this, 300);
					}
					dispatchToActivity(0);
				}
				else
				{
					dispatchToActivity(2);
				}
				break;

			case R.id.navSensor:
				/* forget the stored sensor address, so the next connect starts a new search */
			  clearBdaddr( preferences ); 		

				// Dropping the last sample removes the marker; updateMonitor(null) at the end of
				// this case redraws without it.
				currentMeasurement = null;
				resetStyles();
				dispatchToActivity(0);
				if ( getCommController() != null && getCommController().isConnected( getCommService() ) )
				{ // connected: disconnect
					// Disconnecting falls back to the adjust state of the current family, e.g.
					// eMEAS_MOVE becomes eMEAS_ADJUST_MOVE, so the next connection starts again
					// from the centring step.
					MeasureMode mode = measureState.getMode();
					if (AlignmentData.isMoveMode(mode))
					{
						measureState.setMode(MeasureMode.eMEAS_ADJUST_MOVE);
					}
					else if (AlignmentData.isSoftMode(mode))
					{
						measureState.setMode(MeasureMode.eMEAS_ADJUST_SOFT);
					}
					else
					{
						measureState.setMode(MeasureMode.eMEAS_ADJUST);
					}

					switchImage(ImageMode.AdjustImage);

					// connected and autoStart are cleared before the store saves the service, so
					// the saved setup records them as false.
					getCommService().connected = false;
					getCommService().autoStart = false;

					ConnectionSetupStore store = new ConnectionSetupStore(getActivity());
					store.save(getCommService());

					getCommController().disconnectAll();
					dismissDialog();
				}
				else 
				{// bluetooth searching dialog
					// Not connected: opens the device search screen with request code 24, passing
					// the DEMO preference (default true), a reset flag and a filter array as
					// extras.
					Intent intent = new Intent(getActivity(), BluetoothActivity.class);
					intent.putExtra("EXTRA_INCLUDE_DEMO", preferences.getBoolean("DEMO", true));
					intent.putExtra("EXTRA_RESET_CONNECTION", true);
					intent.putExtra("EXTRA_FILTER_INCLUDE", new String[] { "rf-module" });

					getActivity().startActivityForResult(intent, 24);
					getActivity().overridePendingTransition(R.anim.in_up, R.anim.out_up);
				}

				updateMonitor(null);
				break;

			case R.id.navTakePoint:
				// In measure mode takePoint has already dispatched 0 or 2 itself; in adjust mode
				// the button tries to enter measure.
				if (measureState.getMode() == MeasureMode.eMEAS_MEASURE)
				{
					if (takePoint())
					{
						dispatchToActivity(0);
					}
					else
					{
						dispatchToActivity(2);
					}
				}
				else if (measureState.getMode() == MeasureMode.eMEAS_ADJUST)
				{
					tryEnterState(MeasureMode.eMEAS_MEASURE, currentMeasurement);
				}
				break;
		}
	}

	/** 1. sends the byte sequence to begin/continue measure to the sensor.
	 *  2. answer is not handled here, but by onTelegram() */
	private boolean takePoint()
	{
		if (!allPointsMeasured())
		{
			Logger.logEvent(measureState.isReversed() ? Logger.LogEvent.DEMO_START.toString() : Logger.LogEvent.MEAS_START.toString());
			Logger.log("SensorFrag: takePoint");
		}

		// Cleared first, so a refused sample leaves no pending octant and the session-end branch
		// of onTelegram ignores later telegrams.
		pendingPoint = -1;
		boolean measured = false;

		// h is the octant of the latest sample, or -1 without one. An octant already measured, an
		// invalid sample or error flags leave measured false. E.g. h = 3 with measuredPoints[3]
		// false sets pendingPoint to 3 and sends the reset telegram through showAdjust.
		int h = currentMeasurement != null ? AlignmentData.getOctant(currentMeasurement) : -1;

		if ( h>=0 && measuredPoints[h] == false && AlignmentData.isValidSample(currentMeasurement) && !AlignmentData.hasErrorFlags(currentMeasurement))
		{
			pendingPoint = h;
			showAdjust();
			measured = true;
		}

		if (measured)
		{
			dispatchToActivity(0);
		}
		else
		{
			dispatchToActivity(2);
		}

		return measured;
	}

	/** zero the data stored measured motor-position-octant */
	private void resetMeasurement()
	{
		// Also restarts the stability counter, so any transition counted in onTelegram starts from
		// zero.
		stableCount = 0;

		for (int i = 0; i < 8; i++)
		{
			measuredPoints[i] = false;
		}
		pendingPoint = -1;
	}

	private boolean allPointsMeasured()
	{
		boolean complete = false;

		for (int i = 0; i < 8; i++)
		{
			if (complete || measuredPoints[i])
			{
				complete = true;
			}
			else
			{
				complete = false;
			}
		}

		return complete;
	}

	/** set mode and switch image. */
	private boolean tryEnterState(MeasureMode state, DeviceStatus data)
	{
		// Returns true only when connected and the target's conditions hold. eMEAS_ADJUST and the
		// default case always set the mode but still return false, so they dispatch 2 and skip
		// refreshUi.
		boolean entered = false;

		if ( getCommController()!=null && getCommController().isConnected( getCommService() ) )
		{
			switch (state)
			{
				// Entering measure clears all octants and sends the poll-start telegram through
				// showMeasure before the image flips.
				case eMEAS_MEASURE:
				{
					if (!AlignmentData.hasErrorFlags(data))
					{
						measureState.setMode(state);

						resetMeasurement();
						showMeasure();
						switchImage(ImageMode.MeasureImage);
						entered = true;
					}
				}
					break;

				case eMEAS_SETUP_MOVE:
				case eMEAS_SETUP_SOFT:
				{
					measureState.setMode(state);
					entered = true;
				}
					break;

				// Move and soft need a sample without error flags that is also at the stored
				// reference angle; otherwise the mode stays as it was.
				case eMEAS_MOVE:
				case eMEAS_SOFT:
				{
					if (!AlignmentData.hasErrorFlags(data))
					{
						if (measureState.isAtRefAngle(data))
						{
							measureState.setMode(state);
							entered = true;
						}
					}
				}
					break;

				case eMEAS_ADJUST:
				{
					measureState.setMode(state);
					switchImage(ImageMode.AdjustImage);
				}
					break;

				case eMEAS_MEASURE_COMPLETE:
				{
					measureState.setMode(state);
					entered = true;
				}
					break;

				default:
				{
					measureState.setMode(state);
				}
					break;
			}
		}
		// This runs even when not connected, so a refusal always dispatches 2.
		if (entered)
		{
			dispatchToActivity(1);
			refreshUi();
		}
		else
		{
			dispatchToActivity(2);
		}

		return entered;
	}

	/**
	 * Reloads the measurement and adapts the navigation icons to the mode.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		// Reloads measureState before its mode is read below.
		refresh(10);

		// Registered here and unregistered in onPause, so preference changes are heard only while
		// resumed.
		preferences.registerOnSharedPreferenceChangeListener(this);

		MeasureMode mode = measureState.getMode();

		// The result icon shows the move or soft family; other modes keep the icon from the
		// layout.
		if (AlignmentData.isMoveMode(mode))
		{
			ImageView result = (android.widget.ImageView) rootView6.findViewById(R.id.navResult);

			if (result != null)
			{
				result.setImageResource(R.drawable.nav_move);
			}
		}
		else if (AlignmentData.isSoftMode(mode))
		{
			ImageView result = (ImageView) rootView6.findViewById(R.id.navResult);

			if (result != null)
			{
				result.setImageResource(R.drawable.nav_soft);
			}
		}

		// In setup layouts navTakePoint is hidden and navDimension gets the back icon.
		if (setupMode)
		{

			View point = rootView6.findViewById(R.id.navTakePoint);

			if (point != null)
			{
				point.setVisibility(View.INVISIBLE);
			}

			ImageView dimension = (ImageView) rootView6.findViewById(R.id.navDimension);

			if (dimension != null)
			{
				dimension.setImageResource(R.drawable.nav_back);
			}
		}

		refreshUi();
	}

	@Override
	public void onPause()
	{
		preferences.unregisterOnSharedPreferenceChangeListener(this);

		super.onPause();
	}

	/**
	 * Redraws the connect or disconnect icon, the marker from data (null removes it), and then the
	 * prism arrows in adjust modes or the clocks and animation in all other modes. Does nothing
	 * before the view exists or without an activity.
	 */
	private void updateMonitor(DeviceStatus data)
	{
		if ( rootView6 != null && activity != null )
		{
			ImageView nav = (ImageView) rootView6.findViewById(R.id.navSensor);
			// resId stays 0 when navSensor is missing; setImageResourceSafe then returns at once
			// on the null view.
			int resId = 0;

			if (nav != null)
			{
				// The disconnect icon shows only when the controller is connected and the service
				// flag is also set; the navSensor branch clears that flag before disconnecting.
				if (getCommController() != null && getCommController().isConnected( getCommService()) && getCommService().connected)
				{
					resId = R.drawable.nav_disconnect;
				}
				else
				{
					resId = R.drawable.nav_connect;
				}
				nav.setEnabled(true);
			}
			setImageResourceSafe(nav, resId);
			/* marker for the current sample */
			MonitorView monitorView = (MonitorView) rootView6.findViewById(R.id.monitorView);

			if (monitorView != null)
			{
				if (data != null)
				{
					// Built from battery and supply voltage, the same two values
					// updatePrismIndicators compares against 0.5 and -0.5.
					MonitorMarker marker = new MonitorMarker(data.getBatteryVoltage(), data.getSupplyVoltage());
					// An invalid sample keeps the marker but hides it; error flags highlight it.
					marker.visible = AlignmentData.isValidSample(data);
					marker.highlighted = AlignmentData.hasErrorFlags(data);

					monitorView.setMarker(marker);
				}
				else
				{
					monitorView.setMarker((MonitorMarker) null);
				}
			}
		
			if ( measureState != null )
			{
				if ( measureState.getMode() == MeasureMode.eMEAS_ADJUST || measureState.getMode() == MeasureMode.eMEAS_ADJUST_SOFT || measureState.getMode() == MeasureMode.eMEAS_ADJUST_MOVE )
				{
					updatePrismIndicators(data);
				}
				else
				{
					updateActiveClocks(data);
				}
			}
		}
	}

	/**
	 * Shows or hides the prism direction arrows for the sample.
	 * @param data 
	 *            what DeviceStatus to update the view with.
	*/	
	private void updatePrismIndicators(DeviceStatus data)
	{
		// Null data leaves the arrows as they are.
		if (data != null)
		{
			ImageView offHorizontal ;
			ImageView offVertical ;

			offHorizontal = (ImageView) rootView6.findViewById(R.id.prismLeftRight);
			offVertical = (ImageView) rootView6.findViewById(R.id.prismUpDown);

			// A set bit 0x10 in the serial number hides both arrows; the poll-end branch sets the
			// serial number to 0, which clears that bit.
			if ((data.getSerialNumber() & 0x10) == 0)
			{
				// When not centred, each axis has a dead band of 0.5 either way: battery voltage
				// 0.8 shows prismleft, -0.8 shows prismright, and 0.3 hides the horizontal arrow.
				// Supply voltage works the same way with prismup and prismdown.
				if (AlignmentData.isCentered(data) == false)
				{
					if (data.getBatteryVoltage() > .5f)
					{
						offHorizontal.setImageResource(R.drawable.prismleft);
						offHorizontal.setVisibility(View.VISIBLE);
					}
					else if (data.getBatteryVoltage() < -.5f)
					{
						offHorizontal.setImageResource(R.drawable.prismright);
						offHorizontal.setVisibility(View.VISIBLE);
					}
					else
					{
						offHorizontal.setVisibility(View.INVISIBLE);
					}
					//
					if (data.getSupplyVoltage() > .5f)
					{
						offVertical.setImageResource(R.drawable.prismup);
						offVertical.setVisibility(View.VISIBLE);
					}
					else if (data.getSupplyVoltage() < -.5f)
					{
						offVertical.setImageResource(R.drawable.prismdown);
						offVertical.setVisibility(View.VISIBLE);
					}
					else
					{
						offVertical.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
					offHorizontal.setVisibility(View.INVISIBLE);
					offVertical.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				offHorizontal.setVisibility(View.INVISIBLE);
				offVertical.setVisibility(View.INVISIBLE);
			}
		}
	}


	/** update the clock zones and the sensor and prism animation. */
	@SuppressLint("DefaultLocale")
	private void updateActiveClocks(DeviceStatus data)
	{
		// Clock zones and the setup angle need a valid sample; the animation frame below only
		// needs non-null data.
		if ( AlignmentData.isValidSample(data) )
		{
			if ( !setupMode )
			{
				// Each of the eight zones is looked up by name, e.g. i = 0 gives active_clock_01
				// and the drawables ending in _01.
				int actual = AlignmentData.getOctant(data);

				for (int i = 0; i < 8; i++)
				{
					String name = String.format("active_clock_%02d", i + 1);
					int id = getResources().getIdentifier(name, "id", packageName);

					String undefined = String.format("sa_basic_measurement_activeclock_zoneundefined_%02d", i + 1);
					int undefinedId = getResources().getIdentifier(undefined, "drawable", packageName);

					String focused = String.format("sa_basic_measurement_activeclock_zonefocused_%02d", i + 1);
					int focusedId = getResources().getIdentifier(focused, "drawable", packageName);

					String measured = String.format("sa_basic_measurement_activeclock_zonemeasured_%02d", i + 1);
					int measuredId = getResources().getIdentifier(measured, "drawable", packageName);

					ImageView clockView = (ImageView) rootView6.findViewById(id);
					int resId = undefinedId;

					// In measure mode, measured octants get the focused drawable and the current
					// unmeasured octant the measured drawable. In other modes only the current
					// octant is marked and the rest stay undefined.
					if ( measureState.getMode() == MeasureMode.eMEAS_MEASURE)
					{
						if (measuredPoints[i])
						{
							resId = focusedId;
						}
						else if (i == actual)
						{
							resId = measuredId;
						}
					}
					else //other modes
					{
						if (i == actual)
						{
							resId = measuredId;
						}
					}

					setImageResourceSafe(clockView, resId);
				}

				ImageView invalidView = (ImageView) rootView6.findViewById(R.id.invalid);

				if (invalidView != null)
				{
					// A boundary of -1 hides the error overlay; zone 2 would load zoneerror_03.
					int zone = AlignmentData.getOctantBoundary(data);

					if (zone != -1)
					{
						String invalid = String.format("sa_basic_measurement_activeclock_zoneerror_%02d", zone + 1);
						invalidView.setImageResource(getResources().getIdentifier(invalid, "drawable", packageName));
						invalidView.setVisibility(View.VISIBLE);
					}
					else
					{
						invalidView.setVisibility(View.INVISIBLE);
					}
				}
			}
			else
			{
				// Setup layouts show the getTemperature value as the angle of the setup image
				// instead of clock zones.
				SetupImageView image = (SetupImageView) rootView6.findViewById(R.id.setup);

				if (image != null)
				{
					image.setAngle(data.getTemperature());
				}
			}
		}

		if (data != null)
		{
			// The cast applies before the division, so the frame index is the truncated value
			// divided by 4: 200.7 gives 200 / 4 = 50 and frame _00050, 360 gives 90 and is
			// skipped, and -3 gives 0 because integer division truncates toward zero.
			int tmp = (int) data.getTemperature() / 4;

			if ( tmp>=0 && tmp<=89 )
			{
				String sensorImg = String.format("optalign_smart_sensor_animation_%05d", tmp);
				int resId = getResources().getIdentifier(sensorImg, "drawable", packageName);
				setImageResourceSafe(sensorImageView, resId);
	
				String prismImg = String.format("optalign_smart_prism_animation_%05d", tmp);
				resId = getResources().getIdentifier(prismImg, "drawable", packageName);
				setImageResourceSafe(prismImageView, resId);
			}
		}		
	}

	/**
	 * Keeps the last requested id in the view's tag and calls setImageResource only when it
	 * changes, so repeated telegrams with the same frame load nothing new. An OutOfMemoryError is
	 * logged and the tag still records the id, so that id is not tried again. The tag must be
	 * unset or an Integer, or the cast throws.
	 */
	private void setImageResourceSafe(ImageView view, int resId)
	{
		if ( view != null )
		{
			Integer resID = (Integer) view.getTag();

			if (resID == null || resID.intValue() != resId )
			{
				try
				{
					view.setImageResource(resId);
				}
				catch (OutOfMemoryError e)
				{
					Logger.log(new Exception("OutOfMemoryError"));
				}
			}
			view.setTag(resId);
		}
	}

	/** sends the idle telegram. */
	private void showIdle()
	{
		// Sends the login telegram as the idle command and opens no spinner.
		if ( getCommController()!=null )
		{
			getCommController().sendTelegram( getCommService(), getCommHandler().createLogin());
		}
	}

	/** sends bytes -> measure. */
	private void showMeasure()
	{
		if ( getCommController()!=null )
		{
			getCommController().sendTelegram(getCommService(), getCommHandler().createPollStart());
		}
	}

	/** sends bytes -> clear. */
	private void showClear()
	{
		// Opens the telegram spinner before sending the timed request with argument 5;
		// hideProgress on a later ack, detail reply or result closes it.
		if ( getCommController()!=null )
		{
			showTelegramDialog();
			getCommController().sendTelegram(getCommService(), getCommHandler().createTimedRequest(5));
		}
	}

	/** sends bytes -> adjust. */
	private void showAdjust()
	{
		// Sent while a point is pending; the session-end branch of onTelegram records the octant
		// as long as pendingPoint is set.
		if ( getCommController()!=null )
		{
			showTelegramDialog();
			getCommController().sendTelegram(getCommService(), getCommHandler().createReset());
		}
	}

	/** sends bytes -> complete. */
	private void showComplete()
	{
		if ( getCommController()!=null )
		{
			showTelegramDialog();
			getCommController().sendTelegram(getCommService(), getCommHandler().createSnapshot());
		}
	}

	/**
	 * Assumes adjustImage is the first child and measureImage the second: showNext goes from
	 * adjust to measure and showPrevious goes back. A request for the face already shown does
	 * nothing, so repeated calls leave the switcher unchanged.
	 */
	private void switchImage(ImageMode mode)
	{
		View current = mainSwitcher.getCurrentView();

		if (current != null)
		{
			if (mode == ImageMode.MeasureImage && current.getId() == R.id.adjustImage)
			{
				mainSwitcher.showNext();
			}
			else if (mode == ImageMode.AdjustImage && current.getId() == R.id.measureImage)
			{
				mainSwitcher.showPrevious();
			}
		}
	}

	@Override
	public void refresh(int action)
	{
		// Action 10 reloads the measurement and 800 opens the connecting spinner; other values are
		// ignored.
		switch (action)
		{
			case 10:
				measureState = getMeasurement();
				break;

			case 800:
				showConnectingDialog();
				break;
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);

		// When the page becomes visible, an active move or soft mode drops back to its setup mode,
		// so the reference angle must be reached again before onTelegram re-enters it.
		if (isVisibleToUser)
		{
			if (measureState != null)
			{
				if (measureState.getMode() == MeasureMode.eMEAS_MOVE)
				{
					measureState.setMode(MeasureMode.eMEAS_SETUP_MOVE);
				}
				else if (measureState.getMode() == MeasureMode.eMEAS_SOFT)
				{
					measureState.setMode(MeasureMode.eMEAS_SETUP_SOFT);
				}

				// An incomplete measurement sends action 100; otherwise an info telegram is
				// requested with 50 as the extra argument.
				if (!measureState.isFullyDefined())
				{
					if (navListener != null)
					{
						navListener.onFragmentAction(this, 100);
					}
				}
				else
				{
					// The spinner opens if the link is open or the activity reports the
					// measurement as ready.
					if (getCommController().isOpen(getCommService()) || ((BaseActivity) getActivity()).isMeasurementReady())
					{
						showConnectingDialog();
					}

					getCommController().sendTelegram(getCommService(), getCommHandler().createInfo(), 50);
				}
			}
		}
		else if (getCommController() != null)
		{
			// The pager hides its pages before they are attached, when there is no controller yet.
			getCommController().stopTelegrams(getCommService());
		}

		// Runs when the page is shown and when it is hidden, so the marker is cleared on each
		// visibility change.
		updateMonitor(null);
		refreshUi();
		Logger.log(measureState);
	}

	/**
	 * Passes to applyStyles the views for the current step: the prism base in adjust modes, each
	 * open clock plus the take-point button in measure mode, the setup image in setup and active
	 * modes, or the sensor button when comm is not ready.
	 */
	private void updateSetupViews(MeasureMode state)
	{
		if (isCommReady())
		{
			if (MeasureMode.eMEAS_ADJUST == state || MeasureMode.eMEAS_ADJUST_SOFT == state || MeasureMode.eMEAS_ADJUST_MOVE == state)
			{
				applyStyles(rootView6, (View) rootView6.findViewById(R.id.prismBase));
			}
			else if (MeasureMode.eMEAS_MEASURE == state)
			{
				// A measured octant passes null in its place, so only open zones are styled.
				applyStyles(rootView6, measuredPoints[0] ? null : rootView6.findViewById(R.id.active_clock_01), measuredPoints[1] ? null : rootView6.findViewById(R.id.active_clock_02),
						measuredPoints[2] ? null : rootView6.findViewById(R.id.active_clock_03), measuredPoints[3] ? null : rootView6.findViewById(R.id.active_clock_04),
						measuredPoints[4] ? null : rootView6.findViewById(R.id.active_clock_05), measuredPoints[5] ? null : rootView6.findViewById(R.id.active_clock_06),
						measuredPoints[6] ? null : rootView6.findViewById(R.id.active_clock_07), measuredPoints[7] ? null : rootView6.findViewById(R.id.active_clock_08),
						rootView6.findViewById(R.id.navTakePoint));
			}
			else if (MeasureMode.eMEAS_SETUP_MOVE == state || MeasureMode.eMEAS_SETUP_SOFT == state || MeasureMode.eMEAS_MOVE == state || MeasureMode.eMEAS_SOFT == state)
			{
				applyStyles(rootView6, (View) rootView6.findViewById(R.id.setup));
			}
		}
		else
		{
			applyStyles(rootView6, (View) rootView6.findViewById(R.id.navSensor));
		}
	}

	/** navigation icon for the number of points measured so far.
	 * @return the drawable id of the "take point" navigation icon. */
	private int navigationIconForCount()
	{
		// count stays -1 outside measure mode, so the switch keeps nav_measure. In measure mode 0,
		// 1 and 2 points give nav_measure_3, _2 and _1, 3 gives nav_measure_complete, and 4 or
		// more keep nav_measure.
		int resource = R.drawable.nav_measure;

		int count = -1;

		if (measureState.getMode() == MeasureMode.eMEAS_MEASURE)
		{
			count = 0;

			for (int i = 0; i < 8; i++)
			{
				if (measuredPoints[i])
				{
					count++;
				}
			}
		}

		switch (count)
		{
			case 0:
				resource = R.drawable.nav_measure_3;
				break;

			case 1:
				resource = R.drawable.nav_measure_2;
				break;

			case 2:
				resource = R.drawable.nav_measure_1;
				break;

			case 3:
				resource = R.drawable.nav_measure_complete;
				break;
		}

		return resource;
	}

	private void refreshUi()
	{
		// A null measureState leaves the screen as it is.
		if (measureState != null)
		{
			MeasureMode state = measureState.getMode();
			updateSetupViews(state);
			
			if (state == MeasureMode.eMEAS_ADJUST || state == MeasureMode.eMEAS_ADJUST_SOFT || state == MeasureMode.eMEAS_ADJUST_MOVE)
			{
				switchImage(ImageMode.AdjustImage);
			}
			else
			{
				// In setup layouts the reference angle is drawn only once one has been set.
				if (setupMode)
				{
					SetupImageView image = (SetupImageView) rootView6.findViewById(R.id.setup);
					
					if ( image!=null && measureState.hasRefAngleSet() )
					{
						image.setSingleAngle(measureState.getRefAngle());
					}
				}

				switchImage(ImageMode.MeasureImage);
			}

			ImageView takeImage = (ImageView)rootView6.findViewById(R.id.navTakePoint);

			if (takeImage != null)
			{
				takeImage.setImageResource(navigationIconForCount());

				// The take-point button is dimmed while comm is not ready.
				setViewDimmed(takeImage, isCommReady() == false);
			}

			MonitorView monitorView = (MonitorView) rootView6.findViewById(R.id.monitorView);

			if (monitorView != null)
			{
				// The demo label appears only for a reversed measurement with comm ready;
				// otherwise the label is set to empty.
				monitorView.setLabel(measureState.isReversed() && isCommReady() ? getString(R.string.demo) : "");
			}
		}
	}

	/** removes the stored sensor address from the preferences.
	 * @param p preferences to edit, may be null */
	public static void clearBdaddr(SharedPreferences p)
	{
		if (p != null)
		{
			SharedPreferences.Editor editor = p.edit();
			editor.remove("BDADDR");
			// commit writes synchronously, so the key is gone before any search screen is started.
			editor.commit();
		}
	}

	/** waiting spinner while connecting. */
	private void showConnectingDialog()
	{
		// Only one spinner exists at a time; if the telegram spinner is already up, nothing
		// happens.
		if (progressDialog == null)
		{
			progressDialog = AppProgressDialog.showProgress(getActivity(), "", getResources().getString(R.string.progress_connect), true);
		}
	}

	/**
	 * The field is cleared even when dismiss throws, so a later show call creates a new dialog.
	 */
	private void dismissDialog()
	{
		try
		{
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
		}
		catch (Exception e)
		{
		}
		progressDialog = null;
	}

	/** waiting spinner for active tele. Does not hide earlier spinner. */
	private void showTelegramDialog()
	{
		// An exception while showing leaves progressDialog null; resetStyles still runs whenever
		// no dialog existed before.
		if (progressDialog == null)
		{
			try
			{
				progressDialog = AppProgressDialog.showProgress(getActivity(), "", getResources().getString(R.string.progress_tele), true, true);
			}
			catch (Exception e)
			{
			}
			resetStyles();
		}
	}

	/** hide both spinners */
	private void hideProgress()
	{
		// Unlike dismissDialog, this restyles the current step with updateSetupViews, and only
		// when a dialog was showing.
		if (progressDialog != null)
		{
			try
			{
				progressDialog.dismiss();
			}
			catch (Exception e)
			{
			}
			progressDialog = null;

			if (measureState != null)
			{
				updateSetupViews(measureState.getMode());
			}
		}
	}

	/**
	 * Called from onDisconnected. With a ready and supported link it sets the demo state from the
	 * service name, sends idle and requests info; otherwise it only redraws.
	 */
	private void initComm()
	{
		if (isCommReady() && checkSensorSupported())
		{
			Logger.log("SensorFrag: InitComm");
			Logger.log(getCommController(), getCommService());
			Logger.log("S:Bdda", getCommService().address);

			// reversed ends up true when the demo state changed: with a service named DEMO when
			// the measurement was not reversed, otherwise when it was. E.g. a real sensor after a
			// demo run gives true, so entry and runout restart and result 10 is sent.
			boolean reversed = false;

			// a changed demo state restarts the measurement
			if ("DEMO".equalsIgnoreCase(getCommService().name))
			{
				reversed = !measureState.isReversed();
				measureState.setReversed(true);			
			}
			else
			{
				reversed = measureState.isReversed();
				measureState.setReversed(false);

				// A real sensor also turns the DEMO preference off, so the next search is started
				// with EXTRA_INCLUDE_DEMO false.
				preferences.edit().putBoolean("DEMO", false).commit();
			}

			if (reversed)
			{
				measureState.startEntry();
				measureState.startRunout();

				if (navListener != null)
				{
					navListener.onFragmentResult(this, 10);
				}
			}

			showIdle();

			// Stability counting restarts for the new link.
			stableCount = 0;

			updateMonitor(null);
			refreshUi();

			getCommController().sendTelegram(getCommService(), getCommHandler().createInfo(), 50);
		}
		else
		{
			updateMonitor(null);
			refreshUi();
		}
	}

	/** Checks that the connected sensor type is supported; otherwise disconnects and shows a hint. */
	protected boolean checkSensorSupported()
	{
		// msg stays empty when the sensor is accepted or the link is not set up, so the hint text
		// is cleared in those cases.
		String msg = "";

		boolean inRange = true;

		ServiceEvent ev = getCommService();

		if (ev != null && getCommService().connected && getCommService().setup) // connected through the RF module
		{
			    // Device types 2, 18 and 0 are refused: the service is marked not connected and
			    // all links are closed. The setup is saved either way.
			    if (getCommService().deviceType == 2)
			{
				msg = "ROTALIGN Sensor not supported!";
				inRange = false;
			}
			else if (getCommService().deviceType == 18)
			{
				msg = "RS5 Sensor not supported!";
				inRange = false;
			}
			else if (getCommService().deviceType == 0)
			{
				msg = "Unknown Sensor not supported!";
				inRange = false;
			}

			if (inRange == false)
			{
				dispatchToActivity(2);
				getCommService().connected = false;

				getCommController().disconnectAll();
			}
			
			ConnectionSetupStore store = new ConnectionSetupStore(getActivity());
			store.save(getCommService());
		}

		TextView hintView = (TextView) findActivityView(R.id.hintConnection);

		if (hintView != null)
		{
			hintView.setText(msg);
		}

		return inRange;
	}

	@Override
	public void onConnected(ServiceEvent evt)
	{
		// onDisconnected closes this spinner and checks the link again through initComm.
		showConnectingDialog();
	}

	@Override
	public void onDisconnected(ServiceEvent evt)
	{
		dismissDialog();
		initComm();
	}

	@Override
	public void onTelegram(ServiceEvent ev, Telegram tele)
	{
		// Status replies drive the mode changes only while the service flag says connected;
		// otherwise the telegram is tested in order as session end, poll end, request ack and
		// detail reply.
		boolean connected = getCommHandler().isStatusReply(tele) & getCommService().connected;

		boolean hide = true;

		if (connected)
		{			
			// time keeps the previous sample's truncated temperature value before the new decode
			// replaces currentMeasurement.
			int time = 0;

			if ( currentMeasurement != null )
			{
				time = (int)currentMeasurement.getTemperature();
			}
			
			currentMeasurement = getCommHandler().toMeasurement(tele);
			
			if ( pendingReset )
			{
				currentMeasurement.setTemperature(time*10);
			}

			pendingReset = false;
			updateMonitor(currentMeasurement);
			
			// Each adjust or setup mode needs stableThreshold qualifying replies in a row: with
			// the default 10, ten centred replies in eMEAS_ADJUST enter measure, and one uncentred
			// reply resets the count to 0.
			if (measureState.getMode() == MeasureMode.eMEAS_ADJUST)
			{
				if (AlignmentData.isCentered(currentMeasurement))
				{
					stableCount++;

					if (stableCount >= stableThreshold)
					{
						stableCount = 0;
						tryEnterState(MeasureMode.eMEAS_MEASURE, currentMeasurement);
					}
				}
				else
				{
					stableCount = 0;
				}
			}
			else if (measureState.getMode() == MeasureMode.eMEAS_ADJUST_SOFT)
			{
				if (AlignmentData.isCentered(currentMeasurement))
				{
					stableCount++;

					if (stableCount >= stableThreshold)
					{
						stableCount = 0;
						tryEnterState(MeasureMode.eMEAS_SETUP_SOFT, currentMeasurement);
					}
				}
				else
				{
					stableCount = 0;
				}
			}
			else if (measureState.getMode() == MeasureMode.eMEAS_SETUP_SOFT)
			{
				// Setup modes also require the reference angle; on entering soft or move the
				// listener gets action 300.
				if (measureState.isAtRefAngle(currentMeasurement) && AlignmentData.isCentered(currentMeasurement))
				{
					stableCount++;

					if (stableCount >= stableThreshold)
					{
						stableCount = 0;
						if ( tryEnterState(MeasureMode.eMEAS_SOFT, currentMeasurement) )
						{
							if (navListener != null)
							{
								navListener.onFragmentAction(this, 300);
							}
						}
					}
				}
				else
				{
					stableCount = 0;
				}
			}
			else if (measureState.getMode() == MeasureMode.eMEAS_ADJUST_MOVE)
			{
				if (AlignmentData.isCentered(currentMeasurement))
				{
					stableCount++;

					if (stableCount >= stableThreshold)
					{
						stableCount = 0;
						tryEnterState(MeasureMode.eMEAS_SETUP_MOVE, currentMeasurement);
					}
				}
				else
				{
					stableCount = 0;
				}
			}
			else if (measureState.getMode() == MeasureMode.eMEAS_SETUP_MOVE)
			{
				if (measureState.isAtRefAngle(currentMeasurement) && AlignmentData.isCentered(currentMeasurement))
				{
					stableCount++;

					if (stableCount >= stableThreshold)
					{
						stableCount = 0;

						if ( tryEnterState(MeasureMode.eMEAS_MOVE, currentMeasurement) )
						{
							if (navListener != null)
							{
								navListener.onFragmentAction(this, 300);
							}
						}
					}
				}
				else {
					stableCount = 0;
				}
			}
			else if ( measureState.getMode() == MeasureMode.eMEAS_MEASURE )
			{
				// In measure mode, ten replies in a row with error flags while allPointsMeasured
				// is false send the screen back to adjust.
				if (AlignmentData.hasErrorFlags(currentMeasurement) && !allPointsMeasured())
				{
					stableCount++;

					if (stableCount >= stableThreshold)
					{
						stableCount = 0;
						tryEnterState(MeasureMode.eMEAS_ADJUST, currentMeasurement);
					}
				}
				else
				{
					stableCount = 0;
				}
			}
		}
		else if ( getCommHandler().isSessionEnd(tele) )
		{
			// A session end matters only while takePoint has left a pending point; otherwise it is
			// ignored.
			if (pendingPoint != -1)
			{
				DeviceStatus s = getCommHandler().toMeasurement(tele);

				boolean valid = AlignmentData.isValidSample(s) && !AlignmentData.hasErrorFlags(s);

				if (valid)
				{
					currentMeasurement = s;

					// The octant comes from this final sample, not from pendingPoint, so it can
					// differ from the one checked in takePoint; a repeated octant sets its flag
					// again without raising the count.
					int octant = AlignmentData.getOctant(currentMeasurement);

					if (octant != -1)
					{
						dispatchToActivity(1);

						pendingPoint = octant;
						measuredPoints[pendingPoint] = true;
						pendingPoint = -1;
						updateMonitor(currentMeasurement);
						int measureCount = 0;

						for (int i = 0; i < 8; i++)
						{
							if (measuredPoints[i])
							{
								measureCount++;
							}
						}

						refreshUi();

						// At three or more octants the spinner stays open and the snapshot request
						// goes out; with fewer it is hidden.
						if (measureCount >= 3)
						{
							hide = false;
							showComplete();
						}
					}
					else
					{
						dispatchToActivity(2);
					}
				}
				else
				{
					dispatchToActivity(2);
				}

				if (hide)
				{
					hideProgress();
				}
			}
		}
		else if (getCommHandler().isPollEnd(tele))
		{
			// Poll end clears all octants and marks the next status reply for the temperature
			// rewrite; serial number 0 clears bit 0x10, so the prism arrows can show again.
			pendingReset = true;

			resetMeasurement();

			if (currentMeasurement != null)
			{
				currentMeasurement.setSerialNumber(0);
			}
			updateMonitor(currentMeasurement);

			refreshUi();
			showClear();

			Logger.log("SensorFrag: OnClear");
			Logger.log(measureState);
		}
		else if (getCommHandler().isRequestAck(tele))
		{
			// A request ack only closes the spinner.
			hideProgress();
		}
		else if (getCommHandler().isDetailReply(tele))
		{
			hideProgress();

			if (measureState != null)
			{
				Logger.logEvent(measureState.isReversed() ? Logger.LogEvent.DEMO_ELLI.toString() : Logger.LogEvent.MEAS_ELLI.toString());

				// A null record counts as failure and dispatches 2. On success the measurement is
				// saved, and with a listener the octants are cleared and the complete state is
				// entered before result 10 and action 200.
				DeviceSettings settings = getCommHandler().toDetailRecord(tele);

				if (settings != null)
				{
					measureState.setMeasurement(settings);
					saveMeasurement();

					Logger.log("SensorFrag: OnElli");
					Logger.log(measureState);

					if (navListener != null)
					{
						resetMeasurement();

						tryEnterState(MeasureMode.eMEAS_MEASURE_COMPLETE, currentMeasurement);

						navListener.onFragmentResult(this, 10);
						navListener.onFragmentAction(this, 200);
					}

					resetStyles();
					dispatchToActivity(1);
				}
				else
				{
					Logger.log("SensorFrag: OnElli:Fail");
					dispatchToActivity(2);
				}
			}
		}
	}

	@Override
	public void onResult(ServiceEvent event, SensorBinder.Result result)
	{
		// Every result ends with hideProgress after the switch, so in the cases that already
		// called dismissDialog it finds no dialog.
		switch (result)
		{
			case erCONNECTION_BROKEN:
				dispatchToActivity(2);
				dismissDialog();
				Logger.log("SensorFrag: ConnectionBroken");

				if (measureState != null)
				{
					// A broken link keeps the mode family but returns to its adjust mode, as the
					// navSensor disconnect does.
					MeasureMode state = MeasureMode.eMEAS_ADJUST;

					if (AlignmentData.isMoveMode(measureState.getMode()))
					{
						state = MeasureMode.eMEAS_ADJUST_MOVE;
					}
					else if (AlignmentData.isSoftMode(measureState.getMode()))
					{
						state = MeasureMode.eMEAS_ADJUST_SOFT;
					}

					measureState.setMode(state);
					updateMonitor(null);
					refreshUi();
				}
				break;

			case erCONNECT_FAILED:
				dispatchToActivity(2);
				dismissDialog();
				// A failed connect forgets the stored address, so the next attempt starts a new
				// search.
				clearBdaddr(preferences);
				Logger.log("SensorFrag: ConnectionFailed");

				TextView hintView = (TextView) findActivityView(R.id.hintConnection);
				if (hintView != null)
				{
					hintView.setText("Connection failed!");
				}
				break;

			case erTELEGRAM_ERROR:
				Logger.log("SensorFrag: TeleError");
				break;

			case erCONNECT_NOANSWER:
			case erWAS_CONNECTED:
				dismissDialog();
				break;

			case erNOANSWER:
				hideProgress();
				// No answer shows the telegram progress text as a short toast.
				Toast.makeText(getActivity(), getString(R.string.progress_tele), Toast.LENGTH_SHORT).show();
				break;
		}

		hideProgress();
	}
}
