/*
 * Base for fragments that work with the measurement screen: it reaches the host BaseActivity for
 * the measure controller, the service event and the telegram factory, gets null from each when
 * hosted elsewhere, and forwards feedback keys to that host. Between onStart and onStop it listens
 * for shared-preference changes and reloads the unit, calling navListener when the unit really
 * changed. applyStyles starts a per-fragment ShadowPulseAnimator, and onStop, resetStyles or
 * hiding the fragment stop it. switchUnits cycles mm, then inch with thousands off, then inch with
 * thousands on, then back to mm, storing the unit in the UNITS preference.
 */
package com.pritenix.tabalign.ui.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritenix.comm.measure.MeasureController;
import com.pritenix.comm.listener.MeasureListener;
import com.pritenix.comm.control.TelegramFactory;
import com.pritenix.comm.protocol.telegram.DeviceStatus;
import com.pritenix.comm.service.transport.ServiceEvent;
import com.pritenix.comm.service.demo.DemoConnection;
import com.pritenix.tabalign.R;
import com.pritenix.tabalign.storage.AlignmentData;
import com.pritenix.tabalign.ui.activity.BaseActivity;
import com.pritenix.tabalign.ui.widget.ShadowPulseAnimator;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragment extends BaseFragment2 implements MeasureListener {


    /**
     * One animator per fragment; applyStyles starts it, while onStop, resetStyles and a false
     * visibility hint stop it.
     */
    protected ShadowPulseAnimator styler = new ShadowPulseAnimator();
    /**
     * Last value passed to setUserVisibleHint.
     */
    protected boolean userVisible;


    /**
     * Does nothing unless the host activity is a BaseActivity.
     */
    protected void dispatchToActivity(int key) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ((BaseActivity)activity).playFeedback(key);
        }
    }

    /**
     * True only when the host is a BaseActivity with a controller and that controller's canStart
     * accepts the current service event, which may itself be null.
     */
    protected boolean isCommReady() {
        return getCommController()!=null && getCommController().canStart(getCommService());
    }

    /**
     * These three accessors read the inherited activity field rather than calling getActivity(),
     * and return null for any other host, so callers must check for null.
     */
    protected MeasureController getCommController() {
        if (activity instanceof BaseActivity) {
            return ((BaseActivity)activity).getController2();
        }
        return null;
    }

    protected ServiceEvent getCommService() {
        if (activity instanceof BaseActivity) {
            return ((BaseActivity)activity).getMeasurement();
        }
        return null;
    }

    protected TelegramFactory getCommHandler() {
        if (activity instanceof BaseActivity) {
            return ((BaseActivity)activity).getSharedState();
        }
        return null;
    }


    @Override
    public void onStart() {
        super.onStart();

        // Registered here and removed in onStop, so preference changes are only heard while the
        // fragment is started.
        preferences.registerOnSharedPreferenceChangeListener(this);

        // The old unit is kept so the callback fires only on a real change, such as mm switched to
        // inch in settings while this fragment was stopped.
        AlignmentData.Units.Unit before = AlignmentData.Units.unit;
        AlignmentData.Units.loadUnit(getActivity());
        if (navListener!=null && !AlignmentData.Units.unit.equals(before)) navListener.onFragmentResult(null, 100);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // The flag is written before super so it travels with whatever state the superclass saves.
        state.putBoolean("wasSaved", true);
        super.onSaveInstanceState(state);
    }


    @Override
    public void onStop() {
        styler.stop();

        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void setUserVisibleHint(boolean visible) {
        // Becoming visible only records the flag; hiding also stops the animation and clears the
        // highlight on highlightedView.
        userVisible = visible;
        if (!visible) {
            styler.stop();
            setHighlight(highlightedView, false);
        }
    }

    /**
     * EditText is tested before TextView because EditText is a TextView subclass; reversed, edit
     * fields would land among the texts. For (editA, label, icon, "x") edits gets editA, texts
     * label, images icon, and the string is dropped.
     */
    protected void applyStyles(View root, Object ...elements) {
        if (styler !=null) {
            List<TextView> texts = new ArrayList<TextView>();
            List<EditText> edits = new ArrayList<EditText>();
            List<ImageView> images = new ArrayList<ImageView>();
            List<Drawable> drawables = new ArrayList<Drawable>();

            for (Object element : elements) {
                if (element instanceof EditText) edits.add((EditText) element);
                else if (element instanceof TextView) texts.add((TextView) element);
                else if (element instanceof ImageView) images.add((ImageView) element);
                else if (element instanceof Drawable) drawables.add((Drawable) element);
            }

            styler.start(root,
                    texts.toArray(new TextView[0]),
                    edits.toArray(new EditText[0]),
                    images.toArray(new ImageView[0]),
                    drawables.toArray(new Drawable[0]));
        }
    }

    /**
     * Same sorting as the varargs form, for callers that build the element list at run time.
     */
    protected void applyStyles(View root, List<Object> elements) {
        List<TextView> texts = new ArrayList<TextView>();
        List<EditText> edits = new ArrayList<EditText>();
        List<ImageView> images = new ArrayList<ImageView>();
        List<Drawable> drawables = new ArrayList<Drawable>();

        for (Object element : elements) {
            if (element instanceof EditText) edits.add((EditText) element);
            else if (element instanceof TextView) texts.add((TextView) element);
            else if (element instanceof ImageView) images.add((ImageView) element);
            else if (element instanceof Drawable) drawables.add((Drawable) element);
        }

        styler.start(root,
                texts.toArray(new TextView[0]),
                edits.toArray(new EditText[0]),
                images.toArray(new ImageView[0]),
                drawables.toArray(new Drawable[0]));
    }

    protected void resetStyles() {
        styler.stop();
    }

    /**
     * Alpha 0.2 when dimmed and 1.0 otherwise, set only on API 11 and later; enabled state is set
     * on all versions. Only the view and its direct children change, deeper descendants keep their
     * state.
     */
    @TargetApi(11)
    protected void setViewDimmed(View view, boolean dimmed) {
        if (view!=null) {
            if (Build.VERSION.SDK_INT >= 11) view.setAlpha(dimmed ? 0.2f : 1.0f);
            view.setEnabled(dimmed ? false : true);

            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View child = ((ViewGroup) view).getChildAt(i);
                    if (Build.VERSION.SDK_INT >= 11) child.setAlpha(dimmed ? 0.2f : 1.0f);
                    child.setEnabled(dimmed ? false : true);
                }
            }

        }
    }

    /**
     * Leaves the screen unchanged when the root view or its textTitle is missing.
     */
    public static void setTitle(Context context, View view, int stringId) {
        if (view!=null) {
            TextView title = (TextView) view.findViewById(R.id.textTitle);
            if (title!=null) title.setText(stringId);
        }
    }

    /**
     * Every label is optional, so a layout may hold any subset of the four unit views.
     */
    protected static void setUnitLabels(Context context, View view) {
        if (view!=null) {
            TextView dimUnit = (TextView) view.findViewById(R.id.textUnitDim);
            if (dimUnit!=null) dimUnit.setText(AlignmentData.Units.getUnitLabel(context));
            TextView resUnit = (TextView) view.findViewById(R.id.textUnitRes);
            if (resUnit!=null) resUnit.setText(AlignmentData.Units.getUnitLabelMils(context));
            TextView coupleDiaDim = (TextView) view.findViewById(R.id.textCouplDiaDim);
            if (coupleDiaDim!=null) coupleDiaDim.setText(AlignmentData.Units.getDiaLabel(context));
            TextView coupleDiaRes = (TextView) view.findViewById(R.id.textCouplDiaRes);
            if (coupleDiaRes!=null) {
                String label = AlignmentData.Units.getDiaLabelAlt(context);
                // On a two-line label every space becomes a line break, so a two-word label is
                // shown one word per line.
                if (coupleDiaRes.getMaxLines() == 2) label = label.replace(" ", "\n");
                coupleDiaRes.setText(label);
            }
        }
    }


    /**
     * Anything stored other than eUNIT_MM, including an unknown value, switches back to mm.
     * Thousands is turned off only on the way to inch.
     */
    public void toggleUnits() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String units = preferences.getString( "UNITS", "eUNIT_MM" );
        if ( units.equals(  "eUNIT_MM" ) ) {
            units = "eUNIT_INCH_MILS";
            //Automatically switch from mils to rad:
            if ( AlignmentData.Units.isThousands() ) {
                AlignmentData.Units.toggleThousands();
            }
        } else {
            units = "eUNIT_MM";
        }
        // commit writes synchronously, so the new unit is stored before navListener hears of it.
        preferences.edit().putString( "UNITS", units).commit();

        if (navListener!=null) navListener.onFragmentResult(null, 10);
    }

    /**
     * Trace from mm: first call goes to inch with thousands off, second turns thousands on, third
     * returns to mm through toggleUnits.
     */
    public void switchUnits() {
        if ( AlignmentData.Units.isMm() ) {
            toggleUnits();
        } else {
            //Unit is inch mils or rad.

            if ( AlignmentData.Units.isThousands() ) {
                toggleUnits();
            } else {
                //Switch mils<->rad.
                AlignmentData.Units.toggleThousands();
                if (navListener!=null) navListener.onFragmentResult(null, 10);
            }
        }
    }


    /**
     * Changes status only for a reversed measurement outside demo mode that has a reference angle
     * set; otherwise status is left as it was.
     */
    protected void sendMeasurement(AlignmentData measure, DeviceStatus status) {
        if (measure.isReversed() && !DemoConnection.isDemoMode() && measure.hasRefAngleSet()) {
            // reference angle is sent scaled by ten
            int degrees10 = (int)(measure.getRefAngle() * 10.0f);
            status.setTemperature(degrees10);
        }
    }

}
