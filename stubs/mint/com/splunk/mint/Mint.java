package com.splunk.mint;

import android.content.Context;

/**
 * Stand-in for the Splunk MINT crash-reporting service, which no registry serves. It keeps no
 * session and sends nothing; it only lets TabAlign start it when the BUGS setting is on.
 */
public class Mint {

	public static void initAndStartSession(Context context, String apiKey) {
	}
}
