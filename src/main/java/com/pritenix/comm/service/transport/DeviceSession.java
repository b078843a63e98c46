package com.pritenix.comm.service.transport;

import com.pritenix.comm.service.SessionWatchdog;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

/**
 * Haelt den Transport zum Geraet sowie seine Konfiguration
 */
public class DeviceSession {
    /**
     * Plain mutable holder; everything except config stays null or false until the owner assigns
     * it.
     */
    public ServiceEvent config = null;
    public boolean connected = false;
    public Connection transport = null;
    public SessionWatchdog watchdog = null;
    public ScheduledExecutorService executor = null;
    public ScheduledFuture<?> scheduledTask = null;

    public DeviceSession(ServiceEvent conf){
        config = conf;
        connected = false;
    }
}
