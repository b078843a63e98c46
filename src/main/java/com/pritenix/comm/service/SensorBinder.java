/*
 * Binder handed to clients of SensorService; it manages one device session per address and reports
 * outcomes to registered listeners. Each session owns a single-thread scheduled executor, and
 * every connect, disconnect, telegram exchange and periodic request for that address runs there as
 * a Task. Operations on one device therefore run one at a time in submission order, while the
 * public methods return at once. openConnection creates the transport, optionally handshakes and
 * starts the watchdog; runTelegram feeds the watchdog, sends a telegram and reads its answer;
 * closeConnection tears the session down. Results arrive through listener callbacks, and the
 * service's running state follows the session map.
 */
package com.pritenix.comm.service;

import android.app.Activity;
import android.os.Binder;

import com.pritenix.comm.listener.MeasureListener;
import com.pritenix.comm.service.transport.DeviceSession;
import com.pritenix.comm.service.transport.ServiceEvent;
import com.pritenix.comm.telegram.Telegram;
import com.pritenix.comm.telegram.TelegramException;
import com.pritenix.comm.protocol.session.DeviceController;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class SensorBinder extends Binder {
    
    // enum types
    // --------------------------------------------------------------------------
    public enum Result {
        erSUCCESS,
        erCONNECT_FAILED,
        erWAS_CONNECTED,
        erDISCONNECT_FAILED,
        erCONNECT_NOANSWER,
        erCONNECTION_BROKEN,
        erNOANSWER,
        erTELEGRAM_ERROR,
        erFAILED

    };

    /**
     * Kinds of work a Task runs on a session executor.
     */
    private enum Command {
        tskCONNECT,
        tskDISCONNECT,
        tskTELE,
        tskPERIODIC
    }


    // members store
    // --------------------------------------------------------------------------
    private long timeoutMillis = 5000;
    private SensorService service = null;

    /**
     * Keyed by ServiceEvent.address; creating a second session for the same address replaces the
     * map entry.
     */
    private Map<String, DeviceSession> sessions = new HashMap<>();
    /**
     * Guarded by its own monitor during registration and during every notification loop.
     */
    private List<Listener> listeners = new ArrayList<>();

    
    // internal runnable
    // --------------------------------------------------------------------------
    private class Task
            implements Runnable
    {

        // members storage
        // --------------------------------------------------------------------------
        private Command type;
        private ServiceEvent connection;
        private Telegram telegram;


        // initialization/finalization
        // --------------------------------------------------------------------------
        public Task(Command type, ServiceEvent connection) {
            this.type = type;
            this.connection = connection;
        }

        public Task(Command type, ServiceEvent connection, Telegram telegram) {
            this.type = type;
            this.telegram = telegram;
            this.connection = connection;
        }

        
        // operations
        // --------------------------------------------------------------------------
        @Override
        public void run() {
            switch(type) {
                case tskCONNECT:
                    openConnection(connection);
                    break;

                case tskDISCONNECT:
                    closeConnection(connection);
                    break;

                case tskTELE:
                    runTelegram(connection, telegram);
                    break;

                case tskPERIODIC:
                    // The same telegram instance is reused for every scheduled run, so prepare()
                    // is called before each repeat.
                    telegram.prepare();
                    runTelegram(connection, telegram);
                    break;

                default:
                    break;
            }
        }
    }
    

    // initialization & finalization
    // --------------------------------------------------------------------------
    public SensorBinder(SensorService instance) {
        service = instance;
    }
    

    // listener control
    // --------------------------------------------------------------------------
    public void addListener(ServiceEvent event, MeasureListener listener, Activity forActivity) {
        // Duplicates are found through Listener.equals, which compares callback and event but not
        // the activity, so adding again with another activity keeps the first registration.
        final Listener instance = new Listener(event, listener, forActivity);
        synchronized (listeners) {
            if (!listeners.contains(instance)) {
                listeners.add(instance);
            }
        }
    }


    public void removeListener(ServiceEvent event, MeasureListener listener) {
        synchronized (listeners) {
            // A null activity still matches, because equals ignores it.
            listeners.remove(new Listener(event, listener, null));
        }
    }

    
    // connection control
    // --------------------------------------------------------------------------
    public void connect(ServiceEvent withEvent) {
        // Nothing happens unless autoStart is set. The connect task is queued only for async
        // events, so a non-async event never gets a transport from this call.
        if(withEvent.autoStart) {
            DeviceSession session;
            if(isOpen(withEvent)) {
                session = findSession(withEvent);
            }
            else {
                session = createSession(withEvent);
            }
            // When no session with an executor exists, failure is reported and no work is queued.
            if(session == null || session.executor == null) {
                notifyResult(withEvent, Result.erCONNECT_FAILED);
                return;
            }
            // When the transport is already connected, the event is updated from the session and
            // listeners are told through notifyDisconnected, the same call openConnection makes
            // after a successful handshake.
            if(session.transport != null && session.transport.isConnected()) {
                withEvent.connected = true;
                withEvent.deviceType = session.config.deviceType;
                notifyDisconnected(withEvent);
                return;
            }
            // issue connection request
            if (withEvent.async) {
                session.executor.execute(new Task(Command.tskCONNECT, withEvent));
            }
        }
    }


    public void disconnectAll() {
        try {
            for(DeviceSession session : sessions.values()) {
                if(session == null || session.executor == null) {
                    continue;
                }
                // Periodic work is cancelled before the disconnect task is queued, so no further
                // request is scheduled behind it.
                stopPeriodic(session.config);
                session.executor.execute(new Task(Command.tskDISCONNECT, session.config));
            }
            if (service != null) {
                // The disconnect tasks have only been queued here, so sessions not yet closed
                // still count. Each closeConnection updates the flag again when it removes its
                // session, and any exception in the loop marks the service not running.
                service.setRunning(hasSessions());
            }
        } catch (Exception ignored) {
            if (service != null) {
                service.setRunning(false);
            }
        }
    }


    public void disconnect(ServiceEvent connection) {
        // issue disconnection request
        DeviceSession session = findSession(connection);
        if(session == null || session.executor == null) {
            return;
        }
        stopPeriodic(session.config);
        // The task carries session.config, so closeConnection looks the session up by that event's
        // address.
        session.executor.execute(new Task(Command.tskDISCONNECT, session.config));
    }


    public synchronized boolean isConnected(ServiceEvent connection) {
        DeviceSession session = findSession(connection);
        // openConnection sets session.connected to true only while the transport connect call
        // runs, so this returns true while that attempt is under way.
        if(session != null) {
            return session.connected;
        }
        return false;
    }


    public synchronized boolean isOpen(ServiceEvent connection) {
        // Open means a transport exists and reports itself connected.
        DeviceSession session = findSession(connection);
        if(session != null && session.transport != null) {
            return session.transport.isConnected();
        }
        return false;
    }


    // telegram encoding & decoding
    // --------------------------------------------------------------------------
    public void sendTelegram(ServiceEvent connection, Telegram telegram) {
        DeviceSession session = findSession(connection);
        if(session == null || session.executor == null) {
            return;
        }
        // schedule
        session.executor.execute(new Task(Command.tskTELE, connection, telegram));
    }


    // periodic task scheduling
    // --------------------------------------------------------------------------
    public void startPeriodic(ServiceEvent connection, Telegram telegram, long periodMillis) {
        DeviceSession session = findSession(connection);
        if(session == null || session.executor == null) {
            return;
        }
        // A session has only one periodic task at a time, so the previous one is cancelled first.
        stopPeriodic(connection);
        // Fixed delay with no initial wait: the first run starts at once, and each later run
        // starts periodMillis after the previous one finished. Slow answers therefore stretch the
        // period instead of piling up runs.
        session.scheduledTask = session.executor.scheduleWithFixedDelay(new Task (Command.tskPERIODIC,connection,telegram), 0, periodMillis, TimeUnit.MILLISECONDS);
    }


    public void stopPeriodic(ServiceEvent connection) {
        DeviceSession session = findSession(connection);
        if(session == null || session.scheduledTask == null || session.scheduledTask == null) {
            return;
        }
        // Passing true interrupts the task if it is running at that moment.
        session.scheduledTask.cancel(true);
        session.scheduledTask = null;
    }
    
    
    // helper machine
    // --------------------------------------------------------------------------
    private DeviceSession createSession(ServiceEvent connection) {
        DeviceSession result = null;
        if(connection != null) {
            result = new DeviceSession(connection);
            result.transport = null;
            // One thread per session keeps that device's traffic serial.
            result.executor = Executors.newSingleThreadScheduledExecutor();
            result.scheduledTask = null;
            final ServiceEvent sessionEvent = result.config;
            // onTimeout queues a disconnect when the transport is still open. The watchdog is
            // started after a successful handshake, fed by runTelegram and stopped by
            // closeConnection.
            result.watchdog = new SessionWatchdog()
            {
                @Override
                protected void onTimeout() {
                    // disconnect when the watchdog expires
                    if(isOpen(sessionEvent)) {
                        disconnect(sessionEvent);
                    }
                }
            };
            sessions.put(connection.address, result);
        }
        return result;
    }


    private DeviceSession findSession(ServiceEvent connection) {
        DeviceSession result = null;
        if(connection != null) {
            result = sessions.get(connection.address);
        }
        return result;
    }


    private void removeSession(ServiceEvent connection) {
        if(connection != null) {
            sessions.remove(connection.address);
        }
    }


    private boolean hasSessions() {
        return !sessions.isEmpty();
    }


    private void openConnection(ServiceEvent connection) {
        DeviceSession session = findSession(connection);
        if(session != null) {
            // Any earlier transport is closed and replaced, so a reconnect always starts with a
            // new transport.
            if(session.transport != null) {
                session.transport.disconnect();
                session.transport = null;
            }
            if(session.transport == null) {
                session.transport = ServiceEvent.create(connection.type, service);
                // When ServiceEvent.create returns null, the result is reported as erWAS_CONNECTED
                // with a null event.
                if(session.transport != null) {
                    service.setRunning(true);
                    session.connected = true;
                    // Listeners get onConnected before the connect attempt, and get onDisconnected
                    // only after the handshake succeeds.
                    notifyConnected(connection);
                    if(session.transport.connect(connection.address)) {
                        // worked
                        session.connected = false;
                        boolean handshaken = true;
                        // Without setup, the device is accepted without a handshake and deviceType
                        // is left unchanged.
                        if(connection.setup) {
                            handshaken = handshake(session);
                        }
                        if(handshaken) {
                            connection.connected = true;
                            service.showNotification(connection.address);
                            notifyDisconnected(connection);
                            if(session.watchdog != null) {
                                session.watchdog.start();
                            }
                        }
                        else {
                            session.transport.disconnect();
                            session.transport = null;
                            notifyResult(connection, Result.erCONNECT_NOANSWER);
                            // A failed handshake removes the session. A failed connect, in the
                            // branch below, leaves the session in the map with its executor and an
                            // unconnected transport.
                            removeSession(connection);
                            service.setRunning(hasSessions());
                        }
                    }
                    else {
                        session.connected = false;
                        notifyResult(connection, Result.erCONNECT_FAILED);
                        service.setRunning(hasSessions());
                    }
                }
                else {
                    notifyResult(null, Result.erWAS_CONNECTED);
                }
            }
        }
    }


    /**
     * Makes up to eight attempts, each after a 250 ms pause, to read a non-zero version. The first
     * such version triggers a further wait that depends on the version, then a device type lookup;
     * success means the type is non-zero. Without a version the loop gives up after about two
     * seconds plus read time, and any exception counts as failure.
     */
    private boolean handshake(DeviceSession session) {
        try {
            DeviceController workflow = new DeviceController(session.transport);
            for(int trial=0; trial<8; trial++) {
                sleep(250);
                int version = workflow.readVersion();
                if(version != 0) {
                    sleep(version < 210 ? 4000 : 3000);
                    int deviceType = workflow.detectDeviceType(version);
                    session.config.deviceType = deviceType;
                    return deviceType != 0;
                }
            }
            return false;
        } catch (Exception ignored) {
        }
        return false;
    }


    private void closeConnection(ServiceEvent connection) {
        DeviceSession session = findSession(connection);
        if(session != null) {
            if(session.transport != null) {
                // A failed disconnect is reported, but the watchdog is still stopped and the
                // session is still removed.
                if(session.transport.disconnect()) {
                    session.transport = null;
                }
                else {
                    notifyResult(connection, Result.erDISCONNECT_FAILED);
                }
            }
            if(session.watchdog != null) {
                session.watchdog.stop();
            }
            connection.connected = false;
            removeSession(connection);
            service.setRunning(hasSessions());
        }
    }


    private void runTelegram(ServiceEvent connection, Telegram telegram) {
        DeviceSession session = findSession(connection);
        if(session == null || session.transport == null) {
            return;
        }
        if(session.watchdog != null) {
            // Each exchange counts as activity for the watchdog, even if it later fails.
            session.watchdog.feed();
        }
        if(telegram != null) {
            // Send the request telegram
            try {
                // Stale input is discarded before a normal request so its bytes are not parsed as
                // the answer. Fragmented telegrams skip the drain, and when they get no answer
                // they report no error.
                if (!telegram.isFragmented()) {
                    session.transport.drain();
                }

                telegram.send(session.transport.getOutputStream());

                // The answer is parsed into a fresh instance of the request's type, and listeners
                // receive the result of its specialize().
                Telegram answer = telegram.newInstance();
                boolean received = readAnswer(answer, session.transport.getInputStream());

                if(received) {
                    notifyTelegram(connection, answer.specialize());
                }
                else {
                    if (!telegram.isFragmented()) {
                        notifyResult(connection, Result.erNOANSWER);
                    }
                }
            }
            catch (IOException e) {
                notifyResult(connection, Result.erCONNECTION_BROKEN);
                // An I/O error queues a disconnect on this same executor, which runs after the
                // current task returns.
                disconnect(connection);
                service.setRunning(hasSessions());
            }
            catch (TelegramException e) {
                // A malformed answer is reported, but the connection is kept.
                notifyResult(connection, Result.erTELEGRAM_ERROR);
            }
        }
        else {
            notifyResult(connection, Result.erFAILED);
        }
    }


    /**
     * Makes up to 21 tries of timeoutMillis/20 each, so the wait is at most about 5.25 s with the
     * default 5000 ms. A fragmented telegram with nothing waiting in the stream returns false at
     * once.
     */
    private boolean readAnswer(Telegram telegram, InputStream inputStream) throws TelegramException, IOException {
        boolean received = false;
        int attempts = 0;
        if (telegram.isFragmented() && inputStream.available() == 0) {
            return false;
        }
        while(!received && attempts <= 20) {
            received = telegram.receiveWithTimeout(inputStream, timeoutMillis / 20);
            if(received) {
                break;
            }
            attempts ++;
        }
        return received;
    }


    private void sleep(int millis) {
        try {
            // Interrupts are swallowed, so a handshake delay ends early instead of aborting the
            // handshake.
            Thread.sleep(Math.abs(millis));
        }
        catch(InterruptedException e) {}
    }


    // event notification
    // --------------------------------------------------------------------------
    private void notifyConnected(final ServiceEvent connection) {
        // Callbacks without an activity run on the calling thread, usually a session executor,
        // while the listeners lock is held. Callbacks with an activity are posted through
        // runOnUiThread.
        synchronized (listeners) {
            for (final Listener listener : listeners) {
                if (listener.activity != null) {
                    listener.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.callback.onConnected(connection);
                        }
                    });
                }
                else {
                    listener.callback.onConnected(connection);
                }
            }
        }
    }


    private void notifyDisconnected(final ServiceEvent connection) {
        synchronized (listeners) {
            for (final Listener listener : listeners) {
                if (listener.activity != null) {
                    listener.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.callback.onDisconnected(connection);
                        }
                    });
                } else {
                    listener.callback.onDisconnected(connection);
                }
            }
        }
    }


    private void notifyTelegram(final ServiceEvent connection, final Telegram telegram) {
        synchronized (listeners) {
            for (final Listener listener : listeners) {
                if (listener.activity != null) {
                    listener.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.callback.onTelegram(connection, telegram);
                        }
                    });
                } else {
                    listener.callback.onTelegram(connection, telegram);
                }
            }
        }
    }


    private void notifyResult(final ServiceEvent connection, final Result code) {
        // connection may be null, because openConnection passes null with erWAS_CONNECTED.
        synchronized (listeners) {
            for (final Listener listener : listeners) {
                if (listener.activity != null) {
                    listener.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.callback.onResult(connection, code);
                        }
                    });
                } else {
                    listener.callback.onResult(connection, code);
                }
            }
        }
    }


    // member class for returning to clients
    // --------------------------------------------------------------------------
    private class Listener {

        public MeasureListener callback;
        public ServiceEvent connection;
        public Activity activity;

        public Listener(ServiceEvent connection, MeasureListener callback, Activity forActivity) {
            this.callback = callback;
            this.connection = connection;
            this.activity = forActivity;
        }

        /**
         * Equality ignores the activity. An object that is not a Listener falls back to identity,
         * so it is never equal.
         */
        @Override
        public boolean equals(Object other) {
            if(other instanceof Listener) {
                return callback.equals(((Listener) other).callback) && connection.equals(((Listener) other).connection);
            }
            return super.equals(other);
        }
    }
}
