package com.pritenix.comm.service.transport.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;

import com.pritenix.comm.service.transport.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothTransport implements Connection {

    private BluetoothDevice device = null;
    private BluetoothSocket socket = null;
    private boolean connected = false;

    public BluetoothTransport(Context context) {

    }

    @Override
    public boolean connect( String address ){
        connected = false;
        // Returns false without trying when Bluetooth is disabled.
        if( BluetoothAdapter.getDefaultAdapter().isEnabled() ){

            try {
                // An address that is not colon-separated hex throws IllegalArgumentException and
                // is treated as no device.
                device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            } catch (IllegalArgumentException e){
                device = null;
            }

            if( device != null ){

                socket = BluetoothSocketFactory.createSocket(device);

                if(socket != null){
                    try {

                        // An active discovery scan slows the connection, so it is cancelled before
                        // connecting.
                        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

                        socket.connect(); // blocking
                        connected = true;

                    } catch (IOException connectException) {

                        // Unable to connect; close the socket and get out
                        try {
                            socket.close();
                        } catch (IOException closeException) {
                        }

                        // After a failed connect the socket is dropped, so writes return false and
                        // the stream getters throw.
                        socket = null;
                        connected = false;
                    }
                }
            }

        }
        return connected;
    }

    @Override
    public boolean disconnect(){
        connected = false;
        if( socket != null ){
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
            // Returns true whenever a socket existed, even if closing it failed.
            return true;
        }
        return false;
    }

    @Override
    @TargetApi(14)
    public boolean isConnected(){
        // On newer versions the socket itself must also report connected, so the flag alone is not
        // enough.
        if(Build.VERSION.SDK_INT >= 10)
            return (connected && socket.isConnected());
        else
            return (connected);
    }

    @Override
    public boolean write2( byte[] message ) throws IOException {
        boolean success = false;
        if(connected && socket != null){
            socket.getOutputStream().write(message);
            success = true;
        }
        return success;
    }

    @Override
    public void drain(){
        int bytesToSkip;

        try {
            // Discards only the bytes that were already buffered. skip may return fewer than
            // requested, hence the loop.
            bytesToSkip = socket.getInputStream().available();
            do {
                bytesToSkip -= socket.getInputStream().skip(bytesToSkip);
            } while (bytesToSkip > 0);
        } catch (IOException e) {
            // IO-Error during drain
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (socket != null) {
            return socket.getOutputStream();
        }
        throw new IOException("socket is null");
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (socket != null) {
            return socket.getInputStream();
        }
        throw new IOException("socket is null");
    }
}
