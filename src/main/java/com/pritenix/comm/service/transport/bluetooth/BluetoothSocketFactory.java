package com.pritenix.comm.service.transport.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

/**
 * Builds an unconnected RFCOMM socket. It tries the public insecure factory first and a hidden
 * BluetoothSocket constructor as the fallback.
 */
public class BluetoothSocketFactory {

    /** Standard UUID for the Serial-Port-Profile (SPP). */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Argument order must match the seven-parameter signature looked up below: type, fd, auth,
     * encrypt, device, channel, uuid.
     */
    private static BluetoothSocket createReflectedSocket(
            BluetoothDevice device,
            final int channel,
            final UUID uuid,
            final boolean securePort)
            throws IOException {

        try {
            Constructor<BluetoothSocket> constructor = BluetoothSocket.class.getDeclaredConstructor(
                    new Class[] {
                            Integer.TYPE,
                            Integer.TYPE,
                            Boolean.TYPE,
                            Boolean.TYPE,
                            BluetoothDevice.class,
                            Integer.TYPE,
                            ParcelUuid.class});

            if (constructor == null) {
                throw new RuntimeException("can't find the constructor for socket");
            }

            constructor.setAccessible(true);

            Field f = BluetoothSocket.class.getDeclaredField("TYPE_RFCOMM");
            f.setAccessible(true);

            // TYPE_RFCOMM is static, so the instance argument is null.
            int fieldValue = f.getInt(null);

            return constructor.newInstance(
                    fieldValue,
                    -1, // file descriptor
                    false, // auth
                    true, // encrypt
                    device,
                    channel,
                    uuid != null ? new ParcelUuid(uuid) : null);
        }
        catch (NoSuchMethodException e) {
            // should not happen
            throw new RuntimeException(e);
        }
        catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        catch (InstantiationException e) {
            // should not happen
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e) {
            // IOExceptions thrown inside the constructor are rethrown unwrapped so callers see the
            // IO failure. Any other cause becomes a RuntimeException.
            if (e.getCause() instanceof IOException) {
                throw (IOException)e.getCause();
            }
            else {
                throw new RuntimeException(e.getCause());
            }
        }
    }

    public static boolean needsSamsungWorkaround() {
        // The SDK check must come first, because SECURITY_PATCH exists only from API 23. The patch
        // string compares correctly as text because it is zero-padded year-month-day.
        return Build.MANUFACTURER.toLowerCase().contains("samsung") && Build.VERSION.SDK_INT >= 27 && Build.VERSION.SECURITY_PATCH.compareTo("2019-01-01") >= 0;
    }

    public static boolean isApi10OrLater() {
        return Build.VERSION.SDK_INT >= 10;
    }

    /**
     * Creates an RFCOMM socket for the given device without connecting it.
     *
     * @param device the Bluetooth device
     * @return a socket for the given <code>device</code>, or null if none could be created.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public static BluetoothSocket createSocket(BluetoothDevice device)  {
        BluetoothSocket result = null;
        // Order of attempts: public factory, then reflection on channel 1 without a UUID, then
        // reflection with the UUID on channel -1, then the public factory again.
        if (isApi10OrLater() && !needsSamsungWorkaround()) {
            try {
                result = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                // next attempts follow below
            }
        }
        if(result == null) {
            // fall back to the hidden constructor via reflection
            try {
                result = createReflectedSocket(device, 1, null, false);
            } catch (Exception e) {
                try {
                    result = createReflectedSocket(device, -1, SPP_UUID, false);
                } catch (Exception e1) {
                    result = null;
                }
            }
        }
        // This last attempt matters mainly for devices that skipped the first one because of the
        // manufacturer check.
        if (result == null && isApi10OrLater()) {
            try {
                result = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                // no socket could be created
            }
        }
        return result;
    }
}
