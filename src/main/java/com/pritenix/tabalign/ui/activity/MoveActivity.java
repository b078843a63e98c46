/*
 * Hosts a two-page pager, sensor setup and then move, which the dashboard starts for request 22
 * after prepareMovement has cleared the reference angle and reset the controller. On resume it
 * switches the controller to a move measure mode if another mode is set. Backing out from the
 * sensor page (100) and finishing on the move page (310) both call onLeaving, which resets the
 * controller and starts a new entry, and then finish back to the dashboard.
 */
package com.pritenix.tabalign.ui.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.pritenix.logging.Logger;
import com.pritenix.tabalign.R;
import com.pritenix.tabalign.storage.AlignmentData;
import com.pritenix.tabalign.ui.fragment.BaseFragment2;
import com.pritenix.tabalign.ui.fragment.MoveFragment;
import com.pritenix.tabalign.ui.fragment.SensorFragment;

/**
 * Hosts the sensor setup and the move pages
 */
public class MoveActivity extends BaseActivity {

	/** page indexes */
	private final int setupPage = 0;
	private final int movePage = 1;
	
	private final String pageClasses[] = { SensorFragment.class.getName(),
			MoveFragment.class.getName() };

	@Override
	public String[] getFragmentClasses() {
		return pageClasses;
	}

	/**
	 * Called when the activity is starting.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		// The int overload goes through BaseActivity, which wraps the move layout and the help
		// overlay in one frame.
		setContentView(R.layout.move);
		adjustHelpPadding();

		// assign the pageview with the adapter
		setHelpImageIds(new int[] { R.drawable.help_setup_move, R.drawable.help_move });
		// Matches the two page classes so BaseActivity can mark the fragments ready once both have
		// reported in.
		fragmentCount = 2;
		pagerAdapter = new BaseActivity.FragmentPagerAdapter(this, getSupportFragmentManager());
		pager = (ViewPager) findViewById(R.id.pagerMove);
		pager.setAdapter(pagerAdapter);

		pager.setCurrentItem(setupPage);
		pager.setOnPageChangeListener(new BaseActivity.PageChangeListener(this));

		bindClickListenerById(R.id.help, this);
		setNoOpClickListener(R.id.help, this);
		bindClickListenerById(R.id.settings, this);
		bindClickListenerById(R.id.home, this);
		bindClickListenerById(R.id.footer_Link, this);

		shouldShowHelp();
	}

	/**
	 * The activity starts up and onResume() gets called when the user returns
	 * to the app
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AlignmentData controller = getController();
		// A move mode that is already set is kept; only a non-move mode is replaced.
		if ( ! AlignmentData.isMoveMode(controller.getMode()))
		{
				controller.setMode( AlignmentData.MeasureMode.eMEAS_ADJUST_MOVE);
		}
		Logger.log( "Resume Move");
		Logger.logController(controller);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Called when the activity is destroyed
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		pager.setOnPageChangeListener(null);
		pager = null;
		pagerAdapter = null;
	}

	@Override
	public void onFragmentAction(BaseFragment2 fragment, int resultCode) {
		if (fragment instanceof SensorFragment) {
			switch (resultCode) {
			case 200:
				pager.setCurrentItem( movePage);
				break;
			case 300:
				pager.setCurrentItem( movePage);
				break;
			case 100:
				// Finishing here returns to the dashboard, whose onActivityResult queues 310 for
				// request 22 whatever the result code.
				onLeaving();
				finish();
				overridePendingTransition(R.anim.in_down, R.anim.out_down);
				break;
			}
		} 
		else if (fragment instanceof MoveFragment) {
			switch (resultCode) {
			case 200:
				pager.setCurrentItem( setupPage);
				break;
			case 500:
				pager.setCurrentItem( setupPage);
				break;
			case 310:
				onLeaving();
				finish();
				overridePendingTransition(R.anim.in_down, R.anim.out_down);
				break;
			}
		}
	}

	@Override
	protected void onLeaving()
	{
		AlignmentData controller = getController();
		controller.reset();
		controller.startEntry();
	}	

	/**
	 * Static so the dashboard can call it before this activity exists; a null controller is
	 * ignored.
	 */
	public static void prepareMovement(AlignmentData controller) {
		if (controller != null) {
			controller.clearRefAngle();
			controller.reset();
		}
	}
			
}
