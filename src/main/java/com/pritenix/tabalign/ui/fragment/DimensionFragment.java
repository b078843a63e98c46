/*
 * Lets the user edit the five setup values of the shared alignment data set (diameter, length,
 * offset X, offset Y and pitch) in numeric text fields. A field's text is committed into
 * AlignmentData when the editor's next or done action fires, or when the field loses focus.
 * commitValue parses and stores the value, rewrites the text in normalized form, sets or clears
 * the field error and refreshes the highlights of values that are still missing. The controller
 * field is reloaded from getMeasurement on resume, on refresh code 10 and whenever the page
 * becomes visible, and populateViews writes it back into the fields. When a final commit completes
 * the configuration for the first time, a background task waits one second and then reports action
 * 100 to the navigation listener.
 */
package com.pritenix.tabalign.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritenix.comm.service.SensorBinder;
import com.pritenix.comm.service.transport.ServiceEvent;
import com.pritenix.comm.telegram.Telegram;
import com.pritenix.logging.Logger;
import com.pritenix.tabalign.R;
import com.pritenix.tabalign.storage.AlignmentData;
import com.pritenix.tabalign.ui.widget.NumericKeyListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Verändern der Ausrichtungs-Verbindungsdaten (Dimensionen) der Messanordnung.
 *
 */
public class DimensionFragment extends BaseFragment {

  /**
   * Root of the inflated layout; it is null until onCreateView runs, and updateErrorHighlights
   * checks for that before styling.
   */
  private View rootView3;

  private ImageView navMeasureImage = null;
  private EditText sensorPrismField = null;
  private EditText sensorReferenceField = null;
  private EditText machineFixation1Field = null;
  private EditText machineFixation2Field = null;
  private EditText rpmField = null;

  /**
   * Field that currently has focus, so setUserVisibleHint can hide the keyboard from its window;
   * commitValue clears it after each commit.
   */
  private EditText focusedField = null;
  /**
   * Field most recently committed by commitValue. The focus-loss handler compares against it to
   * skip a second commit of a value an editor action already stored, and resets it on every focus
   * loss.
   */
  private EditText lastEditedField = null;
  /**
   * Data set last loaded by reloadValues, read by moveToNextField, buildErrorMessage, onClick and
   * the highlights; commitValue instead writes through a fresh getMeasurement call.
   */
  private AlignmentData controller;

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    //<editor-fold desc="Initialisierung der Elemente">
    rootView3 = inflater.inflate(R.layout.fr_dimension, container, false);

    // The three labels and the measure icon are handled in onClick.
    bindClick(rootView3, R.id.navDimMeasure);
    bindClick(rootView3, R.id.textCouplDiaDim);
    bindClick(rootView3, R.id.textCouplDia);
    bindClick(rootView3, R.id.textUnitDim);

    navMeasureImage = (ImageView) rootView3.findViewById(R.id.navDimMeasure);
    sensorPrismField = setupEditText(rootView3.findViewById(R.id.editDimensionSensorPrism1));
    sensorReferenceField = setupEditText(rootView3.findViewById(R.id.editDimensionSensorReference1));
    machineFixation1Field = setupEditText(rootView3.findViewById(R.id.editDimensionMachine1Fixation1));
    machineFixation2Field = setupEditText(rootView3.findViewById(R.id.editDimensionMachine1Fixation2));
    rpmField = setupEditText(rootView3.findViewById(R.id.editDimensionRPM));

    sensorPrismField.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
    sensorReferenceField.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
    machineFixation1Field.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
    machineFixation2Field.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
    rpmField.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);

    // Key input for every field goes through NumericKeyListener, with the same two flags for all
    // five fields.
    sensorPrismField.setKeyListener(new NumericKeyListener(false, true));
    sensorReferenceField.setKeyListener(new NumericKeyListener(false, true));
    machineFixation1Field.setKeyListener(new NumericKeyListener(false, true));
    machineFixation2Field.setKeyListener(new NumericKeyListener(false, true));
    rpmField.setKeyListener(new NumericKeyListener(false, true));
    //</editor-fold>

    return rootView3;
  }

  /**
   * Casts the view to EditText, so the id must belong to an EditText or the cast throws, then
   * attaches the shared focus and editor-action handlers.
   */
  private EditText setupEditText(View view) {
    EditText editText = (EditText) view;

    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // On focus loss the text is committed as non-final, unless this field was just committed
        // by an editor action. That also covers the focus loss that clearFocus inside commitValue
        // triggers, so the value is not stored twice.
        if (hasFocus == false) {
          if (lastEditedField != v) {
            commitValue((EditText) v, false);
          }
          lastEditedField = null;
        }
        else {
          focusedField = (EditText) v;
          showKeyboard(v);
        }
      }
    });

    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
          // Next advances only when commitValue returns true, which it does not when the value was
          // rejected or when this commit completed the configuration.
          case EditorInfo.IME_ACTION_NEXT: {
            if (commitValue((EditText) v, true)) {
              moveToNextField((EditText) v);
            }
          }
          break;

          // Done commits as final but leaves focus on the field unless the configuration became
          // complete.
          case EditorInfo.IME_ACTION_DONE:
            commitValue((EditText) v, true);
            break;
        }
        // Every action is reported as handled, so the keyboard's default handling of next and done
        // does not run.
        return true;
      }
    });

    return editText;
  }

  private void showKeyboard(View view) {
    InputMethodManager imm =
      (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
  }

  private void hideKeyboard(View view) {
    InputMethodManager imm =
      (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
  }

  /**
   * Writes a value in the long unit format without going through commitValue; moveToNextField uses
   * it for the prefilled length.
   */
  private static void setFormattedValue(EditText field, float value) {
    field.setText(AlignmentData.Units.formatUnitLong(value));
  }

  /**
   * Shows the keyboard, moves focus and selects all text so that typing replaces the old value.
   */
  private void focusField(EditText field) {
    showKeyboard(field);
    field.requestFocus();
    field.selectAll();
    focusedField = field;
  }

  /**
   * Stores the parsed text through the setter that matches the field id and reflects the outcome
   * in the field. Returns true only if the setter reported eERROR_OK and a final commit did not
   * just complete the configuration; moveToNextField runs only on true.
   */
  private boolean commitValue(EditText field, boolean isFinal) {
    int id = field.getId();
    String text = field.getText().toString();
    lastEditedField = field;

    // The parse flag is true for every field except editDimensionRPM.
    boolean dirTx = id != R.id.editDimensionRPM;
    float newValue = AlignmentData.Units.parseValue(text, dirTx);
    AlignmentData.ErrorCode error = AlignmentData.ErrorCode.eERROR_OK;

    AlignmentData c = getMeasurement();
    // Completeness before this change, so the delayed notice starts only on the step from
    // incomplete to complete.
    boolean wasComplete = c.isCompleteConfig();

    // The group is only a log index from 0 to 4 in field order; an unknown id stores nothing, logs
    // 0 and keeps the error at eERROR_OK.
    int group;
    switch (id) {
      case R.id.editDimensionSensorPrism1:
        error = c.setDiameter(newValue);
        group = 0;
        break;

      case R.id.editDimensionSensorReference1:
        error = c.setLength(newValue);
        group = 1;
        break;

      case R.id.editDimensionMachine1Fixation1:
        error = c.setOffsetX(newValue);
        group = 2;
        break;

      case R.id.editDimensionMachine1Fixation2:
        error = c.setOffsetY(newValue);
        group = 3;
        break;

      case R.id.editDimensionRPM:
        error = c.setPitch(newValue);
        group = 4;
        break;

      default:
        group = 0;
        break;
    }

    Logger.logData(c);
    Logger.log(String.format("Dim-Set:%d", group));

    // Rewrites the input in normalized form: pitch through formatWhole, every other field through
    // formatUnitLong.
    if (group != 4) {
      setTextIfChanged(field, AlignmentData.Units.formatUnitLong(newValue));
    }
    else {
      setTextIfChanged(field, AlignmentData.Units.formatWhole(newValue));
    }
    // A null message clears any error marker left from an earlier commit.
    field.setError(buildErrorMessage(id, error));

    boolean okay = true;
    // Selecting the rejected text lets the next keystrokes replace it.
    if (error != AlignmentData.ErrorCode.eERROR_OK) {
      field.selectAll();
      okay = false;
    }

    // A final commit that leaves the configuration complete ends editing: focus and keyboard are
    // dropped, and okay becomes false so no next field is focused.
    if (isFinal && c.isCompleteConfig()) {
      field.clearFocus();
      hideKeyboard(field);
      if (wasComplete == false) {
        new DelayedNotifyTask().execute();
      }
      okay = false;
    }

    // Cleared even if the field keeps focus; the next focus gain sets it again.
    focusedField = null;
    updateErrorHighlights();

    return okay;
  }

  /**
   * Focus order is prism, reference, fixation 1, fixation 2, then back to prism, and the pitch
   * field also leads to prism. An id not listed keeps the same field, which is then refocused.
   */
  private void moveToNextField(EditText field) {
    switch (field.getId()) {
      case R.id.editDimensionSensorPrism1:
        field = (EditText) findActivityView(R.id.editDimensionSensorReference1);
        // Wert an Sensorlänge übergeben
        if (AlignmentData.isMissing(controller.getLength()) &&
            AlignmentData.isValid(controller.getDiameter())) {
          // Example: with a stored diameter of 120 and no length, the length is set to 60 in the
          // data set and shown in the next field.
          float value = controller.getDiameter() / 2f;
          controller.setLength(value);
          setFormattedValue(field, value);
        }
        break;

      case R.id.editDimensionSensorReference1:
        field = (EditText) findActivityView(R.id.editDimensionMachine1Fixation1);
        break;

      case R.id.editDimensionMachine1Fixation1:
        field = (EditText) findActivityView(R.id.editDimensionMachine1Fixation2);
        break;

      case R.id.editDimensionMachine1Fixation2:
        field = (EditText) findActivityView(R.id.editDimensionSensorPrism1);
        break;

      case R.id.editDimensionRPM:
        field = (EditText) findActivityView(R.id.editDimensionSensorPrism1);
        break;
    }

    focusField(field);
  }

  /**
   * Joins a headline for the too-big error with an explanation that shows the allowed range. It
   * returns null when neither part applies, which setError treats as clearing the marker.
   */
  private CharSequence buildErrorMessage(int id, AlignmentData.ErrorCode error) {
    int messageId = 0;
    // messageId is set only for the too-big error; for any other error the group stays 5, and
    // whether an explanation is added depends on the range found for that group.
    int group = 5;

    if (error == AlignmentData.ErrorCode.eERROR_DIMENSION_TOO_BIG) {
      messageId = R.string.err_bad_distance;
      switch (id) {
        case R.id.editDimensionSensorPrism1:
          group = 0;
          break;

        case R.id.editDimensionSensorReference1:
          group = 1;
          break;

        case R.id.editDimensionMachine1Fixation1:
          group = 2;
          break;

        case R.id.editDimensionMachine1Fixation2:
          group = 3;
          break;

        case R.id.editDimensionRPM:
          group = 4;
          break;
      }

      Logger.log(String.format("Dim-Err:%d", group));
    }

    String message = null;

    if (messageId != 0) {
      message = getResources().getString(messageId);
    }

    String explain = getResources().getString(R.string.err_bad_distance_explain);
    // An empty explanation resource skips the range lookup.
    if (explain.equals("") == false) {
      AlignmentData.Tolerance.Range range = AlignmentData.Tolerance.getRange(group);
      if (range != null) {

        // The two sensor fields are bounded by each other's current values: the diameter may not
        // fall below the length, and the length may not exceed the diameter. For example, with
        // length 40 and diameter 100, the prism field shows 40 as its minimum and the reference
        // field shows 100 as its maximum.
        switch (id) {
          case R.id.editDimensionSensorPrism1:
            if (AlignmentData.isValid(controller.getLength())) {
              range.min = controller.getLength();
            }
            break;

          case R.id.editDimensionSensorReference1:
            if (AlignmentData.isValid(controller.getDiameter())) {
              range.max = controller.getDiameter();
            }
            break;
        }

        // The explanation resource is a format string that takes the minimum and then the maximum,
        // both in the long unit format.
        explain = String.format(
          explain,
          AlignmentData.Units.formatUnitLong(range.min),
          AlignmentData.Units.formatUnitLong(range.max));
        message = message + explain;
      }
    }

    return message;
  }

  @Override
  public void onClick(View v) {
    // Both coupling-diameter labels call switchUnits, and the unit label calls toggleUnits.
    switch (v.getId()) {
      case R.id.textCouplDia:
      case R.id.textCouplDiaDim:
        switchUnits();
        break;

      case R.id.textUnitDim:
        toggleUnits();
        break;

      // The measure icon moves on with action 200 and code 0 only when the configuration is
      // complete and a listener is set. An incomplete configuration sends code 2 to the activity
      // instead.
      case R.id.navDimMeasure: {
        if (controller.isCompleteConfig()) {
          if (navListener != null) {
            navListener.onFragmentAction(this, 200);
            dispatchToActivity(0);
          }
        }
        else {
          dispatchToActivity(2);
        }
      }
      break;


    }
  }

  @Override
  public void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onResume() {
    super.onResume();

    reloadValues();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * Rereads the shared data set, writes it into the fields and recomputes the highlights.
   */
  private void reloadValues() {
    controller = getMeasurement();
    populateViews(getActivity(), rootView3, controller);

    updateErrorHighlights();
  }

  /**
   * Skips setText when the text already matches, so a field being edited keeps its cursor and
   * selection.
   */
  private static void setTextIfChanged(EditText field, String newText) {
    if (field.getText().toString().equals(newText) == false) {
      field.setText(newText);
    }
  }

  /**
   * Static so the values can be written into any root view holding these ids. A null root only
   * updates the unit labels, fields missing from the layout are skipped, and each written field
   * loses its error marker.
   */
  public static void populateViews(Context ctx, View rootView, AlignmentData dataSet) {
    setUnitLabels(ctx, rootView);

    if (rootView != null) {
      EditText field = (EditText) rootView.findViewById(R.id.editDimensionSensorPrism1);
      if (field != null) {
        setTextIfChanged(field, AlignmentData.Units.formatUnitLong(dataSet.getDiameter()));
        field.setError(null);
      }

      field = (EditText) rootView.findViewById(R.id.editDimensionSensorReference1);
      if (field != null) {
        setTextIfChanged(field, AlignmentData.Units.formatUnitLong(dataSet.getLength()));
        field.setError(null);
      }

      field = (EditText) rootView.findViewById(R.id.editDimensionMachine1Fixation1);
      if (field != null) {
        setTextIfChanged(field, AlignmentData.Units.formatUnitLong(dataSet.getOffsetX()));
        field.setError(null);
      }

      field = (EditText) rootView.findViewById(R.id.editDimensionMachine1Fixation2);
      if (field != null) {
        setTextIfChanged(field, AlignmentData.Units.formatUnitLong(dataSet.getOffsetY()));
        field.setError(null);
      }

      field = (EditText) rootView.findViewById(R.id.editDimensionRPM);
      if (field != null) {
        setTextIfChanged(field, AlignmentData.Units.formatWhole(dataSet.getPitch()));
        field.setError(null);
      }
    }
  }

  /**
   * A complete configuration styles only the measure icon. Otherwise each value that is NaN adds
   * its field followed by that field's background to the list passed to applyStyles, and a
   * NullPointerException in that block is swallowed without styling.
   */
  private void updateErrorHighlights() {
    if (controller != null && rootView3 != null) {
      if (controller.isCompleteConfig()) {
        applyStyles(rootView3, new Object[]{navMeasureImage});
      }
      else {
        // Fehlende Werte hervorheben...
        try {
          List<Object> styles = new ArrayList<>();

          if (Float.isNaN(controller.getDiameter())) {
            styles.add(sensorPrismField);
            styles.add(sensorPrismField.getBackground());
          }
          if (Float.isNaN(controller.getLength())) {
            styles.add(sensorReferenceField);
            styles.add(sensorReferenceField.getBackground());
          }
          if (Float.isNaN(controller.getOffsetX())) {
            styles.add(machineFixation1Field);
            styles.add(machineFixation1Field.getBackground());
          }
          if (Float.isNaN(controller.getOffsetY())) {
            styles.add(machineFixation2Field);
            styles.add(machineFixation2Field.getBackground());
          }

          applyStyles(rootView3, styles);
        }
        catch (NullPointerException npe) {}
      }
    }
  }

  @Override
  public void refresh(int why) {
    // Only code 10 reloads; other codes are ignored.
    switch (why) {
      case 10:
        reloadValues();
        break;
    }
  }

  @Override
  public void setUserVisibleHint(boolean visibility) {
    super.setUserVisibleHint(visibility);

    // Hiding the page drops the styles and closes any keyboard opened for a field. Showing it
    // reloads the data and switches the mode to eMEAS_ADJUST.
    if (visibility == false) {
      resetStyles();

      if (focusedField != null) {
        hideKeyboard(focusedField);
      }
    }
    else {
      reloadValues();
      if (controller != null) {
        controller.setMode(AlignmentData.MeasureMode.eMEAS_ADJUST);
      }
    }

    Logger.logData(controller);
  }

  /**
   * Benachrichtigt den Navigations-Listener nach einer Verzögerung von einer Sekunde.
   */
  private class DelayedNotifyTask extends AsyncTask<Void, Void, Void> {

    /**
     * Called from doInBackground off the UI thread. An interruption ends the one-second wait
     * early, but the notification still follows.
     */
    protected Void runDelay(Void... params) {
      try {
        Thread.sleep(1000);
      }
      catch (InterruptedException ie) {}

      return null;
    }

    /**
     * Runs on the UI thread through onPostExecute and reports action 100 if a listener is set.
     */
    protected void notifyDone(Void aVoid) {
      if (navListener != null) {
        navListener.onFragmentAction(DimensionFragment.this, 100);
      }
    }

    protected void onProgress(Void... progress) {}

    @Override
    protected Void doInBackground(Void... params) {
      return runDelay(params);
    }

    @Override
    protected void onPreExecute() {}

    @Override
    protected void onPostExecute(Void aVoid) {
      notifyDone(aVoid);
    }

    @Override
    protected void onProgressUpdate(Void... progress) {
      onProgress(progress);
    }
  }

  /**
   * Service events do not affect this page.
   */
  @Override
  public void onConnected(ServiceEvent se) {}

  @Override
  public void onTelegram(ServiceEvent se, Telegram telegram) {}

  @Override
  public void onResult(ServiceEvent se, SensorBinder.Result condition) {}

  @Override
  public void onDisconnected(ServiceEvent se) {}
}
