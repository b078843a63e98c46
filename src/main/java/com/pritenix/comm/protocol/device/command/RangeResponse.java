package com.pritenix.comm.protocol.device.command;

import com.pritenix.comm.telegram.frame.Frame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Range response frame.
 */
public class RangeResponse extends Frame
{
   /** Range start. */
   public int rangeStart = 0;
   
   /** Range end. */
   public int rangeEnd = 0;
   
   
   /**
    * Constructor.
    * 
    * @param frame  Frame to interpret as RangeResponse
    */
   public RangeResponse(Frame frame)
   {
      super(frame);
      
      // Parse the fields
      ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
      // Two signed little-endian 32-bit values, 8 bytes in all. A shorter payload makes ByteBuffer
      // throw BufferUnderflowException out of the constructor.
      rangeStart = buffer.getInt();
      rangeEnd = buffer.getInt();
   }
}
