/*
 * Runs the main three-page pager (dimensions, sensor, results) on top of BaseActivity, which
 * tracks the fragments, connects the controller and passes events to the page in front. Fragments
 * report user actions through onFragmentAction, which moves the pager or, from the result page,
 * launches the move screen (request 22) or the softfoot screen (request 23). When one of those
 * returns, onActivityResult turns the request code into a pending result code. onResume, which
 * Android runs after it, sends that code to every fragment from the sensor page and then clears
 * it.
 */
package com.pritenix.tabalign.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;

import com.pritenix.logging.Logger;
import com.pritenix.tabalign.R;
import com.pritenix.tabalign.TabAlign;
import com.pritenix.tabalign.storage.AlignmentData;
import com.pritenix.tabalign.ui.fragment.BaseFragment2;
import com.pritenix.tabalign.ui.fragment.DimensionFragment;
import com.pritenix.tabalign.ui.fragment.ResultFragment;
import com.pritenix.tabalign.ui.fragment.SensorFragment;

/**
 * The main screen with the dimension, sensor and result pages
 */
public class DashboardActivity extends BaseActivity {

	/** page indexes */
	private final int readingPage = 0;
	private final int setupPage = 1;
	private final int resultPage = 2;
	
	/** result to send to the fragments on resume, 0 for none */
	private int pendingResult = 0;

	/**
	 * The order here sets the pager's page count and order through getFragmentClasses, and must
	 * match the page indexes above and the help images set in onCreate, which BaseActivity.onClick
	 * picks by current page index.
	 */
	private final String pageClasses[] = { DimensionFragment.class.getName(),
			SensorFragment.class.getName(), ResultFragment.class.getName() };

	@Override
	public String[] getFragmentClasses() {
		return pageClasses;
	}

	private boolean resultReceived = false;

	/**
	 * Called when the activity is starting.
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		// The dashboard layout and the help overlay are stacked in one frame and passed as a view,
		// so BaseActivity's setContentView(int), which would add the help layout again, is not
		// used.
		FrameLayout master = new FrameLayout(this);
		getLayoutInflater().inflate(R.layout.dashboard, master);
		getLayoutInflater().inflate(R.layout.help, master);
		setContentView(master);
		adjustHelpPadding();

		// assign the pageview with the adapter
		setHelpImageIds(new int[] { R.drawable.help_dim, R.drawable.help_meas,
				R.drawable.help_res });
		// Must equal the number of page classes, since BaseActivity only marks the fragments ready
		// once this many have reported in.
		fragmentCount = 3;
		pagerAdapter = new BaseActivity.FragmentPagerAdapter(this, getSupportFragmentManager());
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		
		// set the start item
		if ( getIntent().getBooleanExtra(TabAlign.launchedFromService, false)) {
			pager.setCurrentItem(setupPage);
		} 
		else {
			pager.setCurrentItem(readingPage);
		}
		
		// The listener is installed after the start page is set, so that first selection doesn't
		// reach showFragment.
		pager.setOnPageChangeListener(new BaseActivity.PageChangeListener(this));

		View help = findViewById(R.id.help);
		if (help != null)
			help.setOnClickListener(this);

		bindClickListenerById(R.id.help, this);
		setNoOpClickListener(R.id.help, this);
		bindClickListenerById(R.id.settings, this);
		bindClickListenerById(R.id.home, this);
		bindClickListenerById(R.id.footer_Link, this);
		
		// Creates the setup store and the controller, which BaseActivity.onResume uses without a
		// null check.
		shouldShowHelp();
	}

	/**
	 * sets the pending result when the move or softfoot activity returns to the dashboard
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any returning result, whatever its request code, keeps onResume from showing the
		// dimension help.
		resultReceived = true;
		switch( requestCode)
		{
		// These request codes match the ones used in onFragmentAction; e.g. returning from the
		// move screen (22) queues 310, whatever the resultCode.
		case 22:		
			pendingResult = 310;
			break;
		case 23:		
			pendingResult = 320;
			break;
		}
	}
	
	/**
	 * The activity starts up and onResume() gets called when the user returns to the app
	 */
    @Override
	protected void onResume()
	{
		super.onResume();
		AlignmentData controller = getController();
		Logger.log( "Resume Dashboard");
		Logger.logController(controller);
		controller.setMode( AlignmentData.MeasureMode.eMEAS_ADJUST);
		if ( controller.hasAdjustPoints())
		{
			controller.clearAdjust();
		}
		if ( controller.hasRunoutValue())
		{
			controller.clearRunout();
		}
		
		// The pending code is delivered only while the entry isn't filled; it is cleared either
		// way, so it fires at most once.
		if ( ! controller.isEntryFilled() && pendingResult != 0)
		{
			pager.setCurrentItem( setupPage);
			onFragmentResult( null, pendingResult);
		}
		pendingResult = 0;
		
		if ( ! resultReceived)
			showHelp( R.drawable.help_dim);
	}

	@Override
	protected void onPause()
	{
		// Clears the queued code so it can't carry over into a later resume.
		pendingResult = 0;
		super.onPause();
	}
	
	/**
	 * Called when the activity is destroyed
	 */
	@Override
	protected void onDestroy()
	{
	    super.onDestroy();

	    pager.setOnPageChangeListener( null);
		pager = null;
		pagerAdapter = null;

	}
		
	@Override
	public void onFragmentAction(BaseFragment2 fragment, int resultCode) {
		if ( fragment instanceof DimensionFragment ) {
			switch (resultCode) {
			case 100:
			case 200:
				pager.setCurrentItem( setupPage);
				break;

			default:
				break;
			}
		} 
		else if ( fragment instanceof SensorFragment) {
			switch (resultCode) {
			case 100:
				pager.setCurrentItem( readingPage);
				break;
			case 200:
				pager.setCurrentItem( resultPage);
				break;
			case 300:			
				pager.setCurrentItem(resultPage);
				break;
			}
		} 
		else if ( fragment instanceof ResultFragment) {
			AlignmentData controller = null;
			switch (resultCode) {
			case 200:
				pager.setCurrentItem( setupPage);
				break;
			case 310:
			{
				controller = getController();
				controller.setMode( AlignmentData.MeasureMode.eMEAS_ADJUST_MOVE);
				MoveActivity.prepareMovement( controller);
				// Keeps BaseActivity.onPause from clearing the measurement's running and ready
				// flags while the move screen is in front, unless leaving is also set.
				launchingExternal = true;
				startActivityForResult(
						new Intent(getApplicationContext(), MoveActivity.class),
						22);
				overridePendingTransition(R.anim.in_up, R.anim.out_up);
			}
				break;
			case 320:
			{
				controller = getController();
				controller.setMode( AlignmentData.MeasureMode.eMEAS_ADJUST_SOFT);
				SoftfootActivity.resetSoftfoot(controller);
				launchingExternal = true;
				startActivityForResult(
						new Intent(getApplicationContext(), SoftfootActivity.class),
						23);
				overridePendingTransition(R.anim.in_up, R.anim.out_up);
			}
				break;

			default:
				break;
			}
		}
	}

}
