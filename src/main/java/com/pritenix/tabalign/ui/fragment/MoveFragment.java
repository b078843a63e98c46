/*
 * Runs the move step: while the page is visible it requests data from the sensor and checks each
 * data reply against the shared AlignmentData. A valid sample at the reference angle either
 * computes the adjustment, when adjust points exist, or is recorded as an adjust point; result 310
 * then goes to the navigation listener. A valid sample away from that angle sets mode
 * eMEAS_SETUP_MOVE and sends action 500. A progress dialog covers the wait for a valid sample, and
 * a broken connection or a missing comm controller also leads to action 500.
 */
package com.pritenix.tabalign.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pritenix.comm.listener.MeasureListener;
import com.pritenix.comm.service.SensorBinder;
import com.pritenix.comm.service.transport.ServiceEvent;
import com.pritenix.comm.telegram.Telegram;
import com.pritenix.comm.protocol.telegram.DeviceStatus;
import com.pritenix.logging.Logger;
import com.pritenix.tabalign.R;
import com.pritenix.tabalign.storage.AlignmentData;
import com.pritenix.ui.widget.AppProgressDialog;

/**
 * Verschiebe-Schritt; empfängt dabei Messwerte vom Sensor.
 *
 */
public class MoveFragment extends BaseFragment implements MeasureListener {

  private View rootView4;

  /**
   * Holds at most one dialog: showProgress creates it only when the field is null, and
   * hideProgress sets it back to null.
   */
  private AppProgressDialog progressDialog = null;

  private AlignmentData controller;
  /**
   * Last sample converted from a data reply; it stays null until the first reply and decides
   * whether the progress dialog is shown.
   */
  private DeviceStatus currentMeasurement;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    //<editor-fold desc="Initialisierung der Elemente">
    rootView4 = inflater.inflate(R.layout.fr_move, container, false);

    bindClick(rootView4, R.id.navMoveMeasure);
    bindClick(rootView4, R.id.navOK);
    //</editor-fold>

    return rootView4;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Same reload as refresh code 10.
    refresh(10);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onClick(View v) {
    // Every click first sends code 0 to the activity, before any navigation.
    dispatchToActivity(0);

    if (v.getId() == R.id.navMoveMeasure) {
      if (navListener != null) {
        navListener.onFragmentAction(this, 200);
      }
    }
    else {
      // OK returns to measuring: mode eMEAS_MEASURE, existing adjust points cleared, then action
      // 310.
      if (v.getId() == R.id.navOK) {
        controller.setMode(AlignmentData.MeasureMode.eMEAS_MEASURE);
        if (controller.hasAdjustPoints()) {
          controller.clearAdjust();
        }
        if (navListener != null) {
          navListener.onFragmentAction(this, 310);
        }
      }
    }
  }

  /**
   * Writes the unit labels and ResultFragment's horizontal results, with its flag set to true.
   */
  public static void populateViews(Context ctx, View rootView, AlignmentData dataSet) {
    setUnitLabels(ctx, rootView);
    ResultFragment.updateHorizontalResults(rootView, dataSet, true);
  }

  @Override
  public void refresh(int why) {
    switch (why) {
      case 10:
        controller = getMeasurement();
        populateViews(getActivity(), rootView4, controller);
        break;
    }
  }

  private void showProgress() {
    if (progressDialog == null) {
      progressDialog = AppProgressDialog.showProgress(
        this.getActivity(), "", getResources().getString(R.string.progress_tele), true, true);
      // Styles are reset only when a new dialog is opened.
      resetStyles();
    }
  }

  private void hideProgress() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
      refreshView();
    }
  }

  @Override
  public void setUserVisibleHint(boolean visibility) {
    super.setUserVisibleHint(visibility);

    // On becoming visible, an id request is sent at once and a timed request 800 ms later, both
    // built with argument 4.
    if (visibility == true) {
      // Vor der Anzeige Befehle an das Messgerät senden
      if (getCommController() != null) {
        getCommController().sendTelegram(getCommService(), getCommHandler().createIdRequest(4));
        getCommController().sendDelayed(getCommService(), getCommHandler().createTimedRequest(4),
                                        800L);

        if (AlignmentData.isValidSample(currentMeasurement) == false) {
          showProgress();
        }
      }
      else {
        // With no comm controller nothing is sent; the mode becomes eMEAS_SETUP_MOVE and action
        // 500 is reported.
        if (controller != null) {
          controller.setMode(AlignmentData.MeasureMode.eMEAS_SETUP_MOVE);
        }
        if (navListener != null) {
          navListener.onFragmentAction(this, 500);
        }
      }

      refreshView();
    }
    else {
      hideProgress();
    }

    Logger.logData(controller);
  }

  @Override
  public void onConnected(ServiceEvent se) {}

  @Override
  public void onResult(ServiceEvent se, SensorBinder.Result condition) {
    // Only a broken connection is handled: the activity gets code 2, the dialog closes, the mode
    // becomes eMEAS_ADJUST_MOVE and action 500 is reported.
    switch (condition) {
      case erCONNECTION_BROKEN:
        dispatchToActivity(2);
        hideProgress();
        Logger.log("MoveFrag: ConnectionBroken");
        if (controller != null) {
          controller.setMode(AlignmentData.MeasureMode.eMEAS_ADJUST_MOVE);
        }
        if (navListener != null) {
          navListener.onFragmentAction(this, 500);
        }
        break;
    }
  }

  @Override
  public void onDisconnected(ServiceEvent se) {
    // Befehle an das Messgerät senden
    if (getCommController() != null) {
      // Sends the same pair of requests as on becoming visible, with the delayed one addressed to
      // the event's service.
      getCommController().sendTelegram(getCommService(), getCommHandler().createIdRequest(4));
      getCommController().sendDelayed(se, getCommHandler().createTimedRequest(4),
                                      800L);

      if (AlignmentData.isValidSample(currentMeasurement) == false) {
        showProgress();
      }

      refreshView();
    }
  }

  @Override
  public void onTelegram(ServiceEvent se, Telegram telegram) {
    // Other telegrams are ignored. Every data reply is passed to sendMeasurement before its
    // validity is checked.
    if (getCommHandler().isDataReply(telegram) == true) {
      currentMeasurement = getCommHandler().toSensorRecord(telegram);
      sendMeasurement(controller, currentMeasurement);

      if (AlignmentData.isValidSample(currentMeasurement)) {
        // Referenzwinkel erreicht?
        if (controller.isAtRefAngle(currentMeasurement) == true) {
          // At the reference angle the wait ends. With adjust points the adjustment is computed
          // from this sample; otherwise the sample becomes an adjust point. In both cases result
          // 310 follows.
          hideProgress();
          if (controller.hasAdjustPoints() == true) {
            controller.computeAdjustment(currentMeasurement);
          }
          else {
            controller.recordAdjust(currentMeasurement);
            refreshView();
          }
          if (navListener != null) {
            navListener.onFragmentResult(this, 310);
          }
        }
        else {
          controller.setMode(AlignmentData.MeasureMode.eMEAS_SETUP_MOVE);
          if (navListener != null) {
            navListener.onFragmentAction(this, 500);
          }
        }
      }

      // The views are repopulated after every data reply, whether or not the sample is valid.
      populateViews(getActivity(), rootView4, controller);
    }
  }

  private void refreshView() {
    // Derzeit keine zusätzliche Aktualisierung der Ansicht.
  }
}
