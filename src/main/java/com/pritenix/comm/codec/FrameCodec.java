/*
 * Builds outgoing frames from a string payload and pulls the payload out of received bytes, with a
 * blocking byte reader in between. encode writes a six-byte header (three zero bytes, the payload
 * length, a 2 byte and the type code), then the payload, then '+' and a two-digit uppercase hex
 * checksum. decode expects a different layout: it searches for three ';' followed by a length, a 2
 * byte, a type code and the payload. typeCode and hexLength are shared state: setTypeCode sets
 * both, encode writes typeCode, and each successful decode overwrites typeCode with the received
 * one.
 */
package com.pritenix.comm.codec;

import com.pritenix.comm.service.transport.Connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

public class FrameCodec {

    // methods attributes
    // --------------------------------------------------------------------------
    protected char typeCode = 'X';
    /**
     * When true, decode reads the length as two ASCII hex digits; when false, as two raw bytes
     * with the high byte first.
     */
    protected boolean hexLength = true;


    // methods initialization/finalization
    // --------------------------------------------------------------------------
    public FrameCodec() {}


    public FrameCodec(char ofTypeCode) {
        setTypeCode(ofTypeCode);
    }


    // methods C (Change Control)
    // --------------------------------------------------------------------------
    public void setTypeCode(char aCode) {
        // Only 'G' changes the length format, and nothing sets it back to hex, so a later code
        // other than 'G' keeps binary lengths.
        if(aCode == 'G') {
            hexLength = false;
        }
        typeCode = aCode;
    }


    // methods E (Encoding & Decoding)
    // --------------------------------------------------------------------------
    public byte[] encode(String data) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // prepare header
        frame.write(0);
        frame.write(0);
        frame.write(0);
        // write(int) keeps only the low 8 bits, so a 300-character payload is recorded as 44; the
        // value is the char count, not the length of getBytes().
        frame.write(data.length());
        frame.write(2);
        frame.write(typeCode);
        // append playload
        frame.write(data.getBytes(), 0, data.getBytes().length);
        try {
            frame.flush();
        }
        catch(IOException e){}
        // compute checksum
        byte[] frameData = frame.toByteArray();
        // Sums every header and payload byte as a signed Java byte and keeps the remainder mod
        // 256. Example: payload "v" with type 'X' gives 1+2+88+118 = 209, written as "D1".
        long checksum = 0;
        for(int i=0; i<frameData.length; i++) {
            checksum += frameData[i];
        }
        String hexSum = Long.toHexString(checksum % 256);
        hexSum = hexSum.toUpperCase();
        // Left-pads to two digits, so a sum of 10 becomes "0A".
        while(hexSum.length() < 2) {
            hexSum = "0" + hexSum;
        }
        // prepare footer
        frame.write('+');
        for(int i=0; i<hexSum.length(); i++) {
            frame.write(hexSum.charAt(i));
        }
        try {
            frame.flush();
        }
        catch(IOException e){}
        // done
        return frame.toByteArray();
    }


    /**
     * Reads one byte at a time until no byte has arrived for toMillis. Each received byte pushes
     * the deadline back, so a steady stream keeps the call going. When idle it polls every 10 ms,
     * and it may return an empty array.
     */
    public byte[] readWithTimeout(Connection conn, int toMillis) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        long now = new Date().getTime();
        do {
            if(conn.getInputStream().available() != 0) {
                buffer.write(conn.getInputStream().read());
                now = new Date().getTime();
            }
            else {
                sleep(10);
            }
        }
        while(new Date().getTime() < now + toMillis);
        return buffer.toByteArray();
    }

    
    /**
     * Returns the first payload whose frame fits completely, or null. Example with hex lengths:
     * ";;;05", byte 2, 'X', "hello", then three more bytes. The third ';' is at index 2, so the
     * array needs more than 2+4+5+3 = 14 bytes; the type is byte 6 and the payload starts at byte
     * 7. Length digits that are not hex throw NumberFormatException.
     */
    public String decode(byte[] frameData) {
        for(int i=0; i<frameData.length; i++) {
            if(i<2) {
                continue;
            }
            if(frameData[i] == ';' && frameData[i-1] == ';' && frameData[i-2] == ';') {
                if(frameData.length <= i + 2) {
                    continue;
                }
                int dataLength = 0;
                if(hexLength) {
                    dataLength = Integer.parseInt(((char)frameData[i+1]) + "" + ((char)frameData[i+2]), 16);
                }
                else {
                    dataLength = (frameData[i+1] << 8) + frameData[i+2];
                }
                // A candidate whose declared payload plus three trailing bytes would run past the
                // array is skipped, and the scan goes on.
                if(frameData.length <= i + 4 + dataLength + 3) {
                    continue;
                }
                if(frameData[i+3] != 2) {
                    continue;
                }
                typeCode = (char)frameData[i+4];
                // Payload bytes become a String in the platform default charset.
                String decoded = new String(frameData, i+5, dataLength);
                return decoded;
            }
        }
        return null;
    }


    private void sleep(int millis) {
        try {
            // Math.abs keeps a negative value from making Thread.sleep throw; an interrupt is
            // swallowed and the wait ends early.
            Thread.sleep(Math.abs(millis));
        }
        catch(InterruptedException e) {}
    }
}
