/*
 * Home screen that builds one frame holding both the startup layout and the help overlay. On the
 * first launch in a process with no PDF files, it opens the dashboard at once. Each resume logs
 * the current data, binds the header and footer buttons, and shows the home help unless helpShown
 * suppresses it. Clicks open settings, toggle the help image, or open the footer link in a browser
 * when a network is available.
 */
package com.pritenix.tabalign.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pritenix.logging.Logger;
import com.pritenix.tabalign.R;
import com.pritenix.tabalign.help.HelpRenderer;
import com.pritenix.tabalign.storage.AlignmentData;
import com.pritenix.tabalign.storage.PdfFiles;

import java.util.ArrayList;
import java.util.List;

public class StartupActivity extends SmallActivity implements View.OnClickListener {

	/**
	 * Blocks the automatic help on resume. It is set when startup jumped to the dashboard and
	 * after any result returns from an activity started for a result.
	 */
	private boolean helpShown = false;
	/**
	 * Static, so it lives for the whole process. The first onResume of any StartupActivity clears
	 * it, and later instances never redirect.
	 */
	private static boolean firstLaunch = true;
	
    /** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the content and create the layout
        ViewGroup parent = new FrameLayout(this);
        getLayoutInflater().inflate(R.layout.startup, parent);
        getLayoutInflater().inflate(R.layout.help, parent);
		// This is the View overload, which SmallActivity does not override, so the frame is not
		// wrapped in a second FrameLayout.
		setContentView(parent);

		// if there are no pdf files yet on the first launch --> go to the dashboard
		List<String> pdfList = new ArrayList<String>();
		PdfFiles.listPdfNames(this, pdfList);
		// Both conditions must hold. For example, a second instance in the same process with zero
		// PDFs stays on this screen because firstLaunch is already false.
		if ((pdfList.size() == 0) && firstLaunch) {
			helpShown = true;
			startActivity(new Intent(this, DashboardActivity.class));
			overridePendingTransition(R.anim.in_up, R.anim.out_up);
		}
    }

	@Override
	protected void onResume() {
		super.onResume();

		Logger.logMessage("Resume Startup");
		AlignmentData mData = getController();
		Logger.logData(mData);



		// bind buttons
		findViewById(R.id.home).setVisibility(View.GONE);
		bindClickListenerById(R.id.help, this);
		setNoOpClickListener(R.id.help, this);
		bindClickListenerById(R.id.settings, this);
		bindClickListenerById(R.id.footer_Link, this);

		// showHelp still checks the stored preferences, so this flag only adds a further gate.
		if (!helpShown) {
			showHelp(R.drawable.help_home);
		}

		firstLaunch = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	 		case R.id.settings: {
				// start preferences
				Logger.logEvent(Logger.LogEvent.SETTINGS.toString());
				Intent i = new Intent(this, TabAlignPreferencesActivity.class);
				// Request code 99 is not checked in onActivityResult; any returning result sets
				// helpShown.
				startActivityForResult(i, 99);
				break;
			}

	 		case R.id.help: {
				ImageView iv = (ImageView) findViewById(R.id.imageHelp);
				if (iv != null) {
					// The image is rendered only while it is invisible. An image that is already
					// visible stays as it is, and the imageHelp case hides it.
					if (iv.getVisibility() == View.INVISIBLE) {
						try {
							HelpRenderer.showHelp(this, R.drawable.help_home, iv);

							// track the help page view
							Logger.logHelpView(R.drawable.help_home);

							// show the help image
							setViewShown(iv, true);
						} catch (OutOfMemoryError e) {
							// If rendering runs out of memory, the error is logged as an ordinary
							// exception and the image stays hidden.
							Logger.logException(new Exception("OutOfMemoryError"));
						}
					}
				} else {
					// the imageview that is used to show the help was not found
					setViewShown(iv, false);
				}
	 			break;
	 		}
		
		 	// footer link
			case R.id.footer_Link: {
				openLink(R.string.link_pritenix);
				break;
			}

			case R.id.imageHelp: {
				// hide the image view
				setViewShown(v, false);
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		helpShown = true;
	}

	private void openLink(int resId) {

		// is there an internet connection?
		boolean haveConnection = false;
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = connectivity.getAllNetworkInfo();
		// Any single network that is connected or connecting counts. With none, the method returns
		// without any feedback.
		for (NetworkInfo cur : info) {
			if (cur.getState() == NetworkInfo.State.CONNECTED || cur.getState() == NetworkInfo.State.CONNECTING) {
				haveConnection = true;
			}
		}

		if (haveConnection) {
			// open a browser window with the url
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setData(Uri.parse(getResources().getString(resId)));
			startActivity(intent);
		}
	}
}
