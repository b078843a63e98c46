/*
 * Version query telegram: it sends the payload "v" through its own FrameCodec and, once the answer
 * is parsed, keeps the decoded text in response.
 */
package com.pritenix.comm.codec;

import com.pritenix.comm.telegram.Telegram;
import com.pritenix.comm.telegram.TelegramFormatException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class VersionTelegram extends Telegram {

    // methods attributes
    // --------------------------------------------------------------------------
    FrameCodec codec = new FrameCodec();
    protected String response = null;

    // methods operations
    // --------------------------------------------------------------------------
    @Override
    protected boolean serialize(OutputStream out) throws IOException {
        out.write(codec.encode("v"));
        return true;
    }


    @Override
    protected boolean parse(ByteArrayOutputStream buffer) throws TelegramFormatException {
        // A decoded payload containing "+Zyklop" is raised as a format error carrying the text,
        // and any other decoded payload is accepted. When no frame decodes, raw bytes containing
        // "+ROTA" are still accepted, and response stays null.
        response = codec.decode(buffer.toByteArray());
        if(response != null) {
            if(response.contains("+Zyklop")) {
                throw new TelegramFormatException(response);
            }
            return true;
        }
        else {
            if(new String(buffer.toByteArray()).contains("+ROTA")) {
                return true;
            }
            return false;
        }
    }


    @Override
    public Telegram newInstance() {
        // The receiver parses the answer into this fresh instance, so a response from an earlier
        // exchange is never reused.
        return new VersionTelegram();
    }
}
