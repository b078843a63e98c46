package com.pritenix.comm.measure;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.pritenix.comm.listener.MeasureListener;
import com.pritenix.comm.service.SensorBinder;
import com.pritenix.comm.service.SensorService;
import com.pritenix.comm.service.transport.ServiceEvent;
import com.pritenix.comm.telegram.Telegram;

/**
 * Binds SensorService for one screen and drives its SensorBinder. The caller's listener and
 * activity are handed to the binder; calls made before the service is bound do nothing, except a
 * connect, which runs once the binder arrives.
 */
public class MeasureController implements ServiceConnection {

	private Context context;
	private SensorBinder binder = null;
	private boolean bound = false;

	private ServiceEvent event = null;
	private MeasureListener listener = null;
	private Activity activity = null;
	private boolean connectPending = false;

	public MeasureController(Context context) {
		this.context = context;
	}

	/**
	 * Binds the service and registers the listener for the setup.
	 */
	public void bind(ServiceEvent event, MeasureListener listener, Activity activity) {
		this.activity = activity;
		setListeners(event, listener);
		if (!bound) {
			bound = context.bindService(new Intent(context, SensorService.class), this, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Replaces the registered listener; null registers none.
	 */
	public void setListeners(ServiceEvent event, MeasureListener listener) {
		if (binder != null && this.listener != null) {
			binder.removeListener(this.event, this.listener);
		}
		this.event = event;
		this.listener = listener;
		if (binder != null && listener != null) {
			binder.addListener(event, listener, activity);
		}
	}

	/**
	 * Opens the connection of the setup; its events go to the listener, on the activity's UI
	 * thread.
	 */
	public void connect(ServiceEvent event, MeasureListener listener, Activity activity) {
		event.ready = true;
		connectPending = true;
		bind(event, listener, activity);
		if (binder != null) {
			connectPending = false;
			binder.connect(event);
		}
	}

	/**
	 * Stops the periodic telegrams and releases the service; the connection itself is closed only
	 * when the user leaves.
	 */
	public void disconnect(ServiceEvent event, Activity activity, boolean leaving) {
		connectPending = false;
		stopTelegrams(event);
		if (leaving && binder != null) {
			binder.disconnect(event);
		}
		setListeners(null, null);
		if (bound) {
			context.unbindService(this);
			bound = false;
			binder = null;
		}
	}

	public void disconnectAll() {
		if (binder != null) {
			binder.disconnectAll();
		}
	}

	/** The connection of the setup is open. */
	public boolean isConnected(ServiceEvent event) {
		return binder != null && binder.isOpen(event);
	}

	/** The login of the setup is in progress. */
	public boolean isOpen(ServiceEvent event) {
		return binder != null && binder.isConnected(event);
	}

	/** Telegrams can be sent: the connection is open and ready. */
	public boolean canStart(ServiceEvent event) {
		return event != null && event.connected && isConnected(event);
	}

	public void sendTelegram(ServiceEvent event, Telegram telegram) {
		if (binder != null) {
			binder.sendTelegram(event, telegram);
		}
	}

	/** Sends the telegram now and then every periodMillis until stopTelegrams. */
	public void sendTelegram(ServiceEvent event, Telegram telegram, long periodMillis) {
		if (binder != null) {
			binder.startPeriodic(event, telegram, periodMillis);
		}
	}

	public void sendDelayed(final ServiceEvent event, final Telegram telegram, long delayMillis) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				sendTelegram(event, telegram);
			}
		}, delayMillis);
	}

	public void stopTelegrams(ServiceEvent event) {
		if (binder != null) {
			binder.stopPeriodic(event);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		binder = (SensorBinder) service;
		if (listener != null) {
			binder.addListener(event, listener, activity);
		}
		if (connectPending) {
			connectPending = false;
			binder.connect(event);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		binder = null;
	}
}
