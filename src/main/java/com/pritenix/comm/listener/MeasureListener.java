package com.pritenix.comm.listener;

import com.pritenix.comm.service.SensorBinder;
import com.pritenix.comm.service.transport.ServiceEvent;
import com.pritenix.comm.telegram.Telegram;

/**
 * Receives the events of one sensor session from SensorBinder: onConnected when the login starts,
 * onDisconnected when the connection is ready (or was already open), every answer telegram, and
 * each result code.
 */
public interface MeasureListener {

	void onConnected(ServiceEvent event);

	void onDisconnected(ServiceEvent event);

	void onTelegram(ServiceEvent event, Telegram telegram);

	void onResult(ServiceEvent event, SensorBinder.Result result);
}
