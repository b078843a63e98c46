package com.pritenix.comm.service;

/**
 * Der SessionWatchdog überwacht die Gesamtverbindung
 * auf Paket-Timeouts und gibt eine entsprechende Meldung
 * sobald ein Teletgram länger als "timeout" Millisekunden
 * nicht gelesen wurde.
 */
public class SessionWatchdog {

	private long lastActivity = 0; // letzte Aktivität
	private boolean stopped = false;
	private Thread thread = null;
	
	private int pollInterval = 5000; // 5 sec.
	private int timeout = 90000; // 90 sec

	/**
	 * Package-private constructor, so only this package can create a watchdog; subclasses react by
	 * overriding onTimeout.
	 */
	SessionWatchdog(){
		
	}
	
	/**
	 * Startet den Watchdog-Timer
	 */
	public final void start(){
		
		stopped = false;		
		lastActivity = System.currentTimeMillis();

		thread = new Thread(new Runnable(){

			@Override
			public void run() {

				while(!stopped){
				
					long now = System.currentTimeMillis();				
						
					// Resetting lastActivity to now after reporting means the next report needs
					// another full timeout without feed().
					if(now > (lastActivity + timeout)){
						// wenn lastActivity veraltet ist,
						// merke das sofort!
						onTimeout();						
						lastActivity = now;
					}
					
					// Detection lags by up to pollInterval, so a timeout is reported 90 to 95
					// seconds after the last feed.
					try {
						Thread.sleep(pollInterval);
					} catch (InterruptedException e) {	
						// do Nothing
					}
				}
			}
		});
		
		thread.start();
	}
	
	/**
	 * Erzeugt einen Eintrag mit der aktuellen Zeit,
	 * zum verlängern der Lebenserwartung des Watchdogs.
	 */
	public final void feed(){
		lastActivity = System.currentTimeMillis();		
	}	
	
	/**
	 * Beendet den Thread erzwungen
	 */
	public final void stop(){
		// Calling stop() before start() makes the interrupt throw on a null thread, which the
		// catch below absorbs.
		stopped = true;
		try{
			// Timeout beenden
			thread.interrupt();
		}
		catch(Exception e){
		}
	}
	
	/**
	 * Runs on the watchdog thread; by default it does nothing.
	 */
	protected void onTimeout(){
		
	}	
	
}
