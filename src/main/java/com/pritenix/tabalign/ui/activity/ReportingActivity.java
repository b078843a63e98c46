package com.pritenix.tabalign.ui.activity;

import android.os.Bundle;

import com.pritenix.logging.Logger;
import com.pritenix.tabalign.R;

/**
 * shows the report layout, as a dialog on large screens
 */
public class ReportingActivity extends SmallActivity {

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		// The theme must be set before setContentView for the dialog style to take effect on large
		// screens.
		if ( getResources().getBoolean( R.bool.size_islarge))
			setTheme( R.style.Dialog_Light_No_Title);

		setContentView(R.layout.report);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Logger.log( "Resume Report");
		Logger.logController(getController());
	}

}// end class
