/*
 * Opens a Connection as a plain TCP socket to the given host on port 9123, once some network is
 * connected or connecting. The connected flag follows connect and disconnect; data goes through
 * the socket's own streams, which getOutputStream and getInputStream hand out and which throw
 * while no socket is open. disconnect drops the socket, so every connect builds a new one.
 */
package com.pritenix.comm.service.socket;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pritenix.comm.service.transport.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class SocketConnection implements Connection {
	private Socket socket = null;
	private boolean connected = false;
	private Context context = null;

	public SocketConnection(Context context) {
		this.context = context;
	}

	@Override
	public boolean connect(String address) {
		connected = false;

		/* only try to connect if any network is connected or connecting */
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Any single network in the CONNECTED or CONNECTING state is enough; with none, connect
		// returns false without trying the socket.
		NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
		boolean canConnect = false;
		
		for (NetworkInfo ni : netInfo) {
			if ((ni.getState() == NetworkInfo.State.CONNECTED) || (ni.getState() == NetworkInfo.State.CONNECTING)) {
				canConnect = true;
			}
		}

		if (canConnect) {
			try {
				// The Socket constructor blocks until the TCP connection is made or fails; either
				// caught exception leaves connected false.
				socket = new Socket(address, 9123);
				if(socket != null) {
					connected = true;
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return connected;
	}
	
	@Override
	public boolean disconnect() {
		// The flag drops even with no socket; the return value only tells whether a socket was
		// actually closed.
		connected = false;
		
		if(socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
			return true;
		}
		return false;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}
	
	@Override
	public boolean write2(byte[] data) { 
		return connected; 
	}
	
	@Override
	public void drain() {
		try {
			// available() counts only bytes already buffered; skip may consume fewer, so the loop
			// subtracts what it skipped until that count is used up. Bytes arriving later stay
			// unread.
			int datalen = socket.getInputStream().available();
			do {
				datalen -= socket.getInputStream().skip(datalen);
			} while(datalen > 0);
		} catch (IOException e) { }	
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		if (socket == null)
			throw new IOException("socket is null");
		return socket.getOutputStream();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		if (socket == null)
			throw new IOException("socket is null");
		return socket.getInputStream();
	}
}
