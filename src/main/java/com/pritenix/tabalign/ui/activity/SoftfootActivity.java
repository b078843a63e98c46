/*
 * Hosts a two-page pager, with the sensor page first and the soft-foot page second, and moves
 * between the pages when its fragments report action codes. On each resume it puts the shared
 * alignment data into a soft-foot measurement mode unless the data is already in one. Leaving
 * through a fragment action runs onLeaving, which clears runout and removes the soft-foot extras
 * from the application before the activity finishes. resetSoftfoot offers a similar cleanup that
 * other code can call without an activity instance.
 */
package com.pritenix.tabalign.ui.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.pritenix.logging.Logger;
import com.pritenix.tabalign.R;
import com.pritenix.tabalign.TabAlign;
import com.pritenix.tabalign.storage.AlignmentData;
import com.pritenix.tabalign.ui.fragment.BaseFragment2;
import com.pritenix.tabalign.ui.fragment.SensorFragment;
import com.pritenix.tabalign.ui.fragment.SoftFootFragment;

public class SoftfootActivity extends BaseActivity {

	/**
	 * Page indices into fragmentClassNames: 0 is the sensor page and 1 is the soft-foot page.
	 * onFragmentAction uses them to move the pager.
	 */
	private final int firstPageIndex = 0;
	private final int secondPageIndex = 1;
	
	
	// fragment pages shown in the pager
	private final String[] fragmentClassNames = new String[] {
			SensorFragment.class.getName(), 
			SoftFootFragment.class.getName()
	};
	/**
	 * Returns the same array instance on every call, in pager page order.
	 */
	@Override
	public String[] getFragmentClasses() { return fragmentClassNames; }


	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.softfoot);
		adjustHelpPadding();

        // set the help images needed
        int [] helpImageIds = {
			R.drawable.help_setup_soft,
			R.drawable.help_soft
		};
        setHelpImageIds(helpImageIds);

        // bind a pager adapter to the view pager to show our fragment pages
		fragmentCount = 2;
		pagerAdapter = new FragmentPagerAdapter(this, getSupportFragmentManager());
		pager = (ViewPager)findViewById(R.id.pagerSoft);
		pager.setAdapter(pagerAdapter);
		// The pager always opens on the sensor page, even when the activity is re-created.
		pager.setCurrentItem(firstPageIndex);
		pager.setOnPageChangeListener(new PageChangeListener(this));

		// set up listeners here once
		bindClickListenerById(R.id.help, this);
		setNoOpClickListener(R.id.help, this);
		bindClickListenerById(R.id.settings, this);
		bindClickListenerById(R.id.home, this);
		bindClickListenerById(R.id.footer_Link, this);

        // check whether the help should show
		shouldShowHelp();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//
		// switch to soft foot measurement unless it is a soft-foot mode already
		//
		AlignmentData controller = getController();
		// While the mode is already a soft-foot mode, the measurement mode and reference angle are left as
		// they are.
		if (!AlignmentData.isSoftMode(controller.getMode())) {
			// The reference angle is set to -1 only together with this mode switch. A screen that
			// is already in a soft-foot mode keeps both values when it resumes.
			controller.setMode(AlignmentData.MeasureMode.eMEAS_ADJUST_SOFT);
			controller.setRefAngle(-1);
		}



		Logger.logMessage("Resume Softfoot");
		Logger.logData(controller);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The page listener was built with this activity, so it is detached before the pager and
		// adapter references are dropped.
		pager.setOnPageChangeListener(null);
        pager = null;
		pagerAdapter = null;
	}

	@Override
	public void onFragmentAction(BaseFragment2 fragment, int action) {

		// Action codes are read per fragment type. Code 200 moves forward from the sensor page but
		// back from the soft-foot page. Any code not listed falls through to default and does
		// nothing.
		if (fragment instanceof SensorFragment) {

			switch (action) {
				case 200:
				case 300: {
					pager.setCurrentItem(secondPageIndex);
					break;
				}
				case 100: {
					// Cleanup runs first, then finish. overridePendingTransition must come right
					// after finish so that the downward exit animation replaces the default one.
					onLeaving();
					finish();
					overridePendingTransition(R.anim.in_down, R.anim.out_down);
					break;
				}
				default:
			}

		} else
		if (fragment instanceof SoftFootFragment) {

			switch (action) {
				case 320: {
					onLeaving();
					finish();
					overridePendingTransition(R.anim.in_down, R.anim.out_down);
					break;
				}
				case 200:
				case 500: {
					pager.setCurrentItem(firstPageIndex);
					break;
				}
				default:
			}
		}

	}

	/**
	 * Runout is always cleared. The reference angle is cleared and entry restarted only when the
	 * "SoftfootUsed" extra is true, and an absent extra counts as false. Both extras are removed
	 * in every case, so the next visit starts without them.
	 */
	@Override
	protected void onLeaving() {

		AlignmentData mData = getController();
		mData.clearRunout();
		if (TabAlign.getInstance().getExtras().getBoolean("SoftfootUsed", false)) {
			mData.clearRefAngle();
			mData.startEntry();
		}
		TabAlign.getInstance().getExtras().remove("SoftfootUsed");
		TabAlign.getInstance().getExtras().remove("CurrentSoftFoot");
	}

	/**
	 * Unlike onLeaving, this clears the reference angle unconditionally and restarts runout rather
	 * than entry. A null data object still has the extras removed.
	 */
	public static void resetSoftfoot(AlignmentData mData) {

		if (mData != null) {
			mData.clearRefAngle();
			mData.startRunout();
		}
		TabAlign.getInstance().getExtras().remove("SoftfootUsed");
		TabAlign.getInstance().getExtras().remove("CurrentSoftFoot");
	}}
