package com.pritenix.comm.service.transport;

import android.content.Context;
import android.content.Intent;

import com.pritenix.comm.service.transport.bluetooth.BluetoothTransport;
import com.pritenix.comm.service.demo.DemoConnection;
import com.pritenix.comm.service.socket.SocketConnection;
import com.pritenix.comm.service.transport.sensor.SensorTransport;

/**
 * Repräsentiert ein Service-Event mit den Verbindungsdaten
 * zu einem Gerät.
 */
public class ServiceEvent {
    public String type = "DEMO";
    public String name = "";
    public String address = "00:00:00:00:00:00";
    public boolean setup = false;
    public int sensorId = 0;

    public boolean autoStart = true;
    public boolean autoReconnect = true;

    /** Device type read by the RF-module handshake; 0 while unknown. */
    public int deviceType = 0;
    /** Set while the connection is open and ready for telegrams. */
    public boolean connected = false;
    /** Set when a connection of this setup has been asked for. */
    public boolean ready = false;
    public boolean running = false;
    /** An asynchronous event opens its connection on the session thread. */
    public boolean async = true;

    public ServiceEvent() {
    }

    public ServiceEvent(String type, String address, String name, boolean setup, int sensorId) {
        this.type = type;
        this.name = name;
        this.address = address;
        this.setup = setup;
        this.sensorId = sensorId;

        autoStart = true;
        autoReconnect = true;
    }

    /**
     * Maps a type tag to a transport. Unknown tags, including null, return null. DEMO gives the
     * simulated connection only in demo mode, otherwise the accelerometer transport.
     */
    public static Connection create(final String type, Context context) {
        if ("BT".equals(type))
            return new BluetoothTransport(context);

        if ("NET".equals(type))
            return new SocketConnection(context);

        if ("DEMO".equals(type)) {
            if (DemoConnection.isDemoMode()) {
                return new DemoConnection(context);
            } else {
                return new SensorTransport(context);
            }
        }

        return null;
    }

    public static ServiceEvent fromIntent(Intent intent) {
        final String _type = getExtraOrDefault(intent, "TYPE", "DEMO");
        final String _name = getExtraOrDefault(intent, "NAME", "");
        // The key is spelled ADRESS, and senders must use exactly this spelling.
        final String _address = getExtraOrDefault(intent, "ADRESS", "00:00:00:00:00:00");
        // Missing boolean and int extras fall back to false and 0.
        final boolean _setup = intent.getBooleanExtra("RFM_SETUP", false);
        final int _id = intent.getIntExtra("RFM_SENSOR", 0);

        return new ServiceEvent(_type, _address, _name, _setup, _id);
    }

    /**
     * The default is used only when the key is absent. A key that is present but holds a null or
     * non-string value yields null.
     */
    private static String getExtraOrDefault(Intent intent, final String extra, final String orValue) {
        return intent.hasExtra(extra) ? intent.getStringExtra(extra) : orValue;
    }
}
