package com.pritenix.comm.service.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Common contract for every transport returned by ServiceEvent.create.
 */
public interface Connection {

    boolean connect(String address);

    boolean disconnect();

    boolean isConnected();

    boolean write2(byte[] message) throws IOException;

    void drain();

    OutputStream getOutputStream() throws IOException;

    InputStream getInputStream() throws IOException;

}
