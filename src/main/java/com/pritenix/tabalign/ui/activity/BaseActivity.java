package com.pritenix.tabalign.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pritenix.comm.measure.MeasureController;
import com.pritenix.comm.listener.MeasureListener;
import com.pritenix.comm.service.SensorBinder;
import com.pritenix.comm.service.transport.ServiceEvent;
import com.pritenix.comm.telegram.Telegram;
import com.pritenix.comm.control.TelegramFactory;
import com.pritenix.logging.Logger;
import com.pritenix.tabalign.R;
import com.pritenix.tabalign.TabAlign;
import com.pritenix.tabalign.help.HelpRenderer;
import com.pritenix.tabalign.storage.AlignmentData;
import com.pritenix.tabalign.storage.ConnectionSetupStore;
import com.pritenix.tabalign.ui.fragment.BaseFragment;
import com.pritenix.tabalign.ui.fragment.BaseFragment2;

import java.util.ArrayList;
import java.util.List;

/**
 * The base for activities hosting their fragments in a view pager
 */
public abstract class BaseActivity extends SmallActivity implements
		View.OnClickListener, MeasureListener, FragmentHost {

	/** state shared by all activities */
	protected static TelegramFactory sharedState;
	
	/** the view-pager to scroll, we're using our own simple custom adapter */
	protected ViewPager pager;
	
	/** our own pager adapter */
	protected android.support.v4.app.FragmentPagerAdapter pagerAdapter;

	private int helpImageIds[] = { 0 };
	
	/** to remember the fragments we have shown so far */
	protected List<BaseFragment2> fragments = new ArrayList<BaseFragment2>();
	/** the number of fragments we are going to host */
	protected int fragmentCount = 0;
	private Vibrator vibrator = null;
	// media playback
	private SoundPool soundPool = null;
	/** media track */
	private int clickSoundId = 0;
	/** media track */
	private int goodSoundId = 0;
	/** media track */
	private int badSoundId = 0;
	
	/** loads and saves the connection setup */
	protected ConnectionSetupStore helper = null;
	
	/** the measurement controller */
	protected MeasureController controller = null;
	
	/** the current connection setup */
	protected ServiceEvent measurement = null;
	
	protected boolean leaving = false;
	private boolean measurementLoaded = false;
	
	private boolean fragmentsReady = false;

	/** set while an other activity or an external intent is started from here */
	public boolean launchingExternal = false;

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// The pool plays one stream at a time on the notification stream, so a new feedback sound
		// cuts off the one still playing.
		vibrator = (Vibrator) getSystemService(Application.VIBRATOR_SERVICE);
		soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
		clickSoundId = soundPool.load(this, R.raw.click, 1);
		goodSoundId = soundPool.load(this, R.raw.good, 1);
		badSoundId = soundPool.load(this, R.raw.bad, 1);
	}
	
	/**
	 * makes sure the shared state, the setup store and the controller exist
	 */
	protected void shouldShowHelp()
	{
		// make sure the shared state exists
		getSharedState();
		// Each step runs only when its object is missing, so repeat calls are cheap. onResume and
		// onPause use helper and controller without checks, so subclasses call this at the end of
		// onCreate.
		if ( helper == null)
			helper = new ConnectionSetupStore(this);

		// assure the controller, ...
		if ( controller == null)
			controller = new MeasureController(this);
		
	}

	public boolean isMeasurementReady() {
		// True only when the setup is marked ready and the controller does not report it as
		// connected. A missing setup gives false.
		return getMeasurement() != null && getMeasurement().ready && ! getController2().isConnected(getMeasurement());
	}

	public MeasureController getController2() {
		// The controller is created lazily, so this never returns null.
		if (controller == null)
			shouldShowHelp();

		return controller;
	}

	public ServiceEvent getMeasurement() {
		// The stored setup is loaded once and cached. onResume and onActivityResult replace the
		// cache.
		if (measurement == null) {
			if (helper == null)
				helper = new ConnectionSetupStore(this);
			measurement = helper.load();
		}

		return measurement;
	}

	public TelegramFactory getSharedState() {
		// The state is static, so every activity shares it and it outlives any single activity.
		if (sharedState == null)
			sharedState = new TelegramFactory();
		return sharedState;
	}

	protected class FragmentPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
		private final BaseActivity activity;
		
		public FragmentPagerAdapter(BaseActivity activity, FragmentManager fm) {
			super(fm);
			this.activity = activity;
		}

		@Override
		public int getCount() {
			// The page count always equals the number of fragment class names the subclass gives.
			return getFragmentClasses().length;
		}

		@Override
		public Fragment getItem(int position) {
			// A new fragment is created by class name. The instance reaches the fragments list
			// only when it reports itself through onFragmentReady.
			return Fragment.instantiate(activity, getFragmentClasses()[position]);
		}
	}

	protected class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		private final BaseActivity activity;
		
		public PageChangeListener(BaseActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onPageSelected(int position) {
			// The old page is hidden and the new one shown synchronously on each page change.
			showFragment(position);
		}
	}
	/**
	 * make sure the fragments have proper visibility: hide all other pages from the current one
	 */
	protected void syncFragmentVisibility()
	{
		// turn off before turning on
		for ( final BaseFragment2 fragment: fragments)
		{
			// Fragments are matched to pages by class name, so each page class should appear only
			// once in getFragmentClasses.
			if ( !getFragmentClasses()[pager.getCurrentItem()].equals( fragment.getClass().getName()))
			{
				fragment.setUserVisibleHint( false);
			}
		}
		// the current fragment is turned on asynchronously
		for ( final BaseFragment2 fragment: fragments)
		{
			if ( getFragmentClasses()[pager.getCurrentItem()].equals( fragment.getClass().getName()))
			{
				// The post defers showing the fragment until after the current message, so the
				// hide calls above are handled before it.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						fragment.setUserVisibleHint( true);
					}
				});
			}
		}
    }
	/**
	 * checks what fragment is available at that position
	 * 
	 * @param which the index in the list of known fragment order
	 * @return the fragment or null
	 */
	protected BaseFragment2 getFragmentAt(int which)
	{
		for ( final BaseFragment2 ftmp: fragments)
		{
			// Returns the first registered fragment of that page's class. The result is null while
			// the page has not reported ready yet.
			if ( getFragmentClasses()[which].equals( ftmp.getClass().getName()))
				return ftmp;
		}
		return null;
	}
	/**
	 * make sure the pages hide/switch properly
	 * 
	 * @param which fragment index to show
	 */
	protected void showFragment( int which)
	{
		for ( BaseFragment2 fragment: fragments)
		{
			// Every other page is hidden before the target is shown, so at most one fragment holds
			// the visible hint at a time.
			if ( !getFragmentClasses()[which].equals( fragment.getClass().getName()))
			{
				fragment.setUserVisibleHint( false);
			}
		}
		for ( BaseFragment2 fragment: fragments)
		{
			if ( getFragmentClasses()[which].equals( fragment.getClass().getName()))
			{
				fragment.setUserVisibleHint( true);
			}
		}
	}
    protected void adjustHelpPadding()
    {
    	// Despite the name, this is true only for the normal size class, in which case the right
    	// padding is dropped.
    	boolean isBigScreen = ((getResources().getConfiguration().screenLayout & Configuration
    			.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL);
    	// True on every device except "z710", in which case the left padding is dropped.
    	boolean isUncommonDevice = ! ( "z710".equalsIgnoreCase( Build.DEVICE) );
    	if ( isBigScreen || isUncommonDevice)
    	{
    	        int [] helpIds = { R.id.home, R.id.settings, R.id.help };
    	        for ( int i=0; i < helpIds.length ; i++)
    	        {
    	        	View help = findViewById( helpIds[i]);
    	        	if ( help != null)
    	        	{
    	        		int rtpad = help.getPaddingRight();
    	        		int ltpad = help.getPaddingLeft();
    	        		if ( isBigScreen)
    	        			rtpad = 0;
    	        		if ( isUncommonDevice)
    	        			ltpad = 0;
    	        		
    	        		// the top and bottom padding is always dropped
    	        		help.setPadding( ltpad, 0, rtpad, 0);
    	        	}
    	        }
    	}
    }
    
	@Override
	public void setContentView( int layoutResId)
	{
		// inflate the current layout
		FrameLayout master = new FrameLayout(this);
		// The help layout is inflated after the page layout, so it sits above it in the frame.
		getLayoutInflater().inflate( layoutResId, master);
		// add the help element
		getLayoutInflater().inflate( R.layout.help, master);
		super.setContentView( master);
	}
    
    public void setHelpImageIds( int imageIds[])
    {
    	// Indexed by pager page. Pages beyond the array's length get no help image.
    	helpImageIds = imageIds;
    }

	@Override
	/**
	 * the activity got a View-click
	 */
	@SuppressLint("InlinedApi")
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imageHelp:
			setViewShown( view, false);
			break;
		case R.id.help:
			ImageView helpImageView = (ImageView) findViewById(R.id.imageHelp);
			if ( helpImageView != null && pager != null) {
				if ( helpImageView.getVisibility() == View.INVISIBLE)
				{
					int current = pager.getCurrentItem();
					// A page without an entry in helpImageIds shows nothing.
					if ( current >= 0 && current < helpImageIds.length)
					{
						try {
							// Decoding a large help image can run out of memory. The error is
							// logged and the help stays hidden.
							HelpRenderer.showHelp(this, helpImageIds[current], helpImageView);
							Logger.logHelpImage( helpImageIds[current]);
							setViewShown(helpImageView, true);
						} catch (OutOfMemoryError ex) {
							Exception reason = new Exception("OutOfMemoryError");
							Logger.logException(reason);
						}
					}
				} 
				else
					// the help is shown, hide it
					setViewShown( helpImageView, false);
			}
			break;
		case R.id.settings:
			Logger.logEvent(Logger.LogEvent.SETTINGS.toString());
			// The flag keeps onPause from clearing the running and ready flags while the
			// preferences screen is open.
			launchingExternal = true;
			startActivityForResult( new Intent(this, TabAlignPreferencesActivity.class), 21);
			break;
		case R.id.home:
			leaving = true;
			onLeaving();
			Intent intent = new Intent(BaseActivity.this, StartupActivity.class);
			// Clearing the task makes the start screen the only activity left, so back does not
			// return here.
			intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity( intent);
			overridePendingTransition( R.anim.in_down, R.anim.out_down);
			break;
		case R.id.footer_Link:
			openLink(R.string.link_pritenix);
			break;
		}
	}
	
	private void openLink(int stringLink) {
		boolean isConnected = false;
		final ConnectivityManager connectivityManager = (ConnectivityManager) 
			getSystemService( Application.CONNECTIVITY_SERVICE);
		// Any network that is connected or still connecting counts. With none, the bad-result
		// feedback is played instead of opening the link.
		for (NetworkInfo networkInfo : connectivityManager.getAllNetworkInfo())
		{
			if ( networkInfo.getState() == NetworkInfo.State.CONNECTED 
							|| networkInfo.getState() == NetworkInfo.State.CONNECTING )
				isConnected = true;
		}
		if (isConnected) {
			launchingExternal = true;
			try {
				// open ACTION_VIEW intent with the url string as content
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setData(Uri.parse(getResources().getString(stringLink)));
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				Logger.logException(ex);
				playFeedback(2);
			}
		} else
			playFeedback(2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 24:
			if (resultCode == Activity.RESULT_OK) {
				// Only request code 24 is handled here. The returned setup is saved right away and
				// broadcast as result 800 on the next onResume.
				measurement = ServiceEvent.fromIntent(data);
				helper.save( measurement);
				measurementLoaded = true;
			}
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		launchingExternal = false;
		leaving = false;

		// now we can assume the fragments are prepared for the first event 
		if ( fragments.size() == fragmentCount)
			fragmentsReady = true;
		else
			fragmentsReady = false;

		// reset upon a restart between configurations
		measurement = helper.load();
		// The cached setup is replaced by the stored one before connecting, so onActivityResult
		// must save before this runs.
		controller.connect( measurement, this, this);
		
		// On API levels below 9 the orientation is fixed to plain landscape.
		if (Build.VERSION.SDK_INT < 9)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		if (measurementLoaded ) {
			onFragmentResult( null, 800);
		}
		measurementLoaded = false;
	}

	/**
	 * hides the fragments, releases the controller and saves the setup
	 */
	@Override
	protected void onPause() {
		// Any pending 800 broadcast is dropped if the activity pauses before the next onResume.
		measurementLoaded = false;
		for ( BaseFragment2 fragment: fragments)
			fragment.setUserVisibleHint( false);
		
		// Connection state is read before disconnecting, because the condition below needs the
		// state from before the disconnect.
		boolean running = controller.isConnected(measurement);
		controller.disconnect(measurement, this, leaving);
		
		// Flags are cleared when the setup was not connected or the activity is leaving. While
		// another screen is being launched, they are cleared only when leaving. Example: opening
		// settings (launchingExternal true, leaving false) keeps them.
		if  ( measurement != null && ( !running || leaving)
				&& ( !launchingExternal || leaving))
		{
			measurement.running = false;
			measurement.ready = false;
		}
		helper.save(measurement);
		
		closeController( getController());
		
		super.onPause();
	}
	
	/**
	 * hides the help, goes to the previous page or leaves the activity
	 */
	@Override
	public void onBackPressed() {
		ImageView help = (ImageView) findViewById(R.id.imageHelp); 
		if ( help != null && help.getVisibility() == View.VISIBLE)
		{
			// turn visibility off
			setViewShown( help, false);
		} 
		else
		{
			int current = pager.getCurrentItem();
			if ( current > 0)
			{
				// go to previous page
				pager.setCurrentItem( current-1);
			}
			else
			{
				// Only the dashboard counts its own back exit as leaving. Other activities just
				// finish and return to it.
				if ( BaseActivity.this instanceof DashboardActivity)
					leaving = true;
				onLeaving();
				super.onBackPressed();
				overridePendingTransition( R.anim.in_down, R.anim.out_down);
			}
		}
	}

	/**
	 * fire user feedback like button clicks and results like good/bad trend
	 * 
	 * @param resultCode 0 for a click, 1 for a good and 2 for a bad result
	 */
	public void playFeedback(int resultCode) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (pref != null) {
			// Both sound and vibration default to on when the preferences were never set.
			boolean wantVibrate = pref.getBoolean("VIBRATE",
					true);
			boolean wantBeep = pref.getBoolean("BEEP",
					true);

			// Codes other than 0, 1 and 2 do nothing. Vibration lasts 50, 250 or 500 ms.
			switch (resultCode) {
			case 0:
				if (wantBeep)
					soundPool.play(clickSoundId, 1, 1, 0, 0, 1);
				if (wantVibrate) {
					vibrator.vibrate(50);
				}
				break;
			case 1:
				if (wantBeep)
					soundPool.play(goodSoundId, 1, 1, 0, 0, 1);
				if (wantVibrate) {
					vibrator.vibrate(250);
				}
				break;
			case 2:
				if (wantBeep)
					soundPool.play(badSoundId, 1, 1, 0, 0, 1);
				if (wantVibrate) {
					vibrator.vibrate(500);
				}
				break;
			}
		}
	}
	
	/**
	 * track fragments to see if the connection state can be sent on
	 */
	@Override
	public void onFragmentReady(BaseFragment2 fragment) {
		// A fragment that reports ready twice, for example after a restart, is kept once.
		if ( ! fragments.contains( fragment))
			fragments.add(fragment);
		
		onFragmentAdded( fragment);
	}
	
	/**
	 * syncs the fragment visibility once all fragments are known
	 *
	 * @param fragment the new fragment to evaluate
	 */
	private void onFragmentAdded( final BaseFragment2 fragment)
	{
		// Runs once per readiness cycle. Visibility is synced only if the controller already holds
		// a connection.
		if ( ! fragmentsReady && fragments.size() >= fragmentCount)
		{
			fragmentsReady = true;
			
			if ( controller != null && controller.isConnected( measurement))
				syncFragmentVisibility();
		}
	}
	
	@Override
	public void onFragmentResult( BaseFragment2 except, int resultCode)
	{
		// The originator is skipped, so a fragment that broadcasts a result does not refresh
		// itself.
		for ( BaseFragment2 fragment: fragments)
		{
			// we do not want to recursively call the originator
			if ( fragment != except)
				fragment.refresh( resultCode);
		}
	}

	@Override
	public void onFragmentAction(BaseFragment2 fragment, int resultCode) {
	}
	
	protected void onLeaving()
	{
		
	}
	
	@Override
	public AlignmentData openController()
	{
		AlignmentData lastController = getController();
		// The reversed flag from the current data carries over to the reloaded data. Without
		// current data it defaults to false.
		boolean isReversed = lastController != null ? lastController.isReversed() : false;
		String name = getIntent().getStringExtra("fileName");
		AlignmentData controller = ((TabAlign)getApplicationContext())
				.reload(this, name);
		// Result 10 tells every fragment the data was reloaded.
		controller.setReversed(isReversed);
		onFragmentResult(null, 10);
		return controller;
	}
	
	@Override
	protected void onDestroy()
	{
		soundPool.release();
		super.onDestroy();
	}

	@Override
	public void onResult( ServiceEvent setup, SensorBinder.Result event)
	{
		if ( pager != null)
		{
	    	BaseFragment2 fragment2 = getFragmentAt( pager.getCurrentItem());
			// Connection events go only to the current page, and only if it is a BaseFragment.
			if ( fragment2 != null && fragment2 instanceof BaseFragment)
				((BaseFragment) fragment2).onResult( setup, event);
		}
	}

	@Override
	public void onConnected( ServiceEvent measurement)
	{
		if ( pager != null)
		{
	    	BaseFragment2 fragment2 = getFragmentAt( pager.getCurrentItem());
			if ( fragment2 != null && fragment2 instanceof BaseFragment)
				((BaseFragment) fragment2).onConnected( measurement);
		}
	}

	@Override
	public void onDisconnected( ServiceEvent event)
	{
		if ( pager != null)
		{
			// a mode of 0 is replaced by 1
			if ( event.deviceType != 0) {
				// The static state is set up by shouldShowHelp, which every subclass calls in
				// onCreate.
				sharedState.setMode( event.deviceType);
			} 
			else {
				sharedState.setMode( 1);
			}
	    	BaseFragment2 fragment2 = getFragmentAt( pager.getCurrentItem());
			if ( fragment2 != null && fragment2 instanceof BaseFragment) {
				((BaseFragment) fragment2).onDisconnected( event);
			}
		}
	}

	@Override
	public void onTelegram( ServiceEvent event, Telegram telegram)
	{
		if ( pager != null)
		{
			// The telegram is tracked even when the current page cannot show it.
			sharedState.trackTelegram(telegram);
	    	BaseFragment2 fragment2 = getFragmentAt( pager.getCurrentItem());
			if ( fragment2 != null && fragment2 instanceof BaseFragment)
				((BaseFragment) fragment2).onTelegram( event, telegram);
		}
	}
}
