package com.pritenix.comm.protocol.device.command;

import com.pritenix.comm.telegram.frame.Frame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Status response frame.
 */
public class StatusResponse extends Frame
{
   public int startTime = 0;
   
   public int endTime = 0;
   
   public int minValue = 0;
   
   public int maxValue = 0;
   
   public int offset = 0;
   
   public int limit = 0;
   
   public int count = 0;
   
   public byte flag;
   
   
   /**
    * Constructor.
    * 
    * @param frame  Frame to interpret as StatusResponse
    */
   public StatusResponse(Frame frame)
   {
      super(frame);
      
      // Parse the fields
      ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
      // Seven signed little-endian 32-bit ints and then one byte, 29 bytes in all. A shorter
      // payload makes ByteBuffer throw BufferUnderflowException out of the constructor.
      startTime = buffer.getInt();
      endTime = buffer.getInt();
      minValue = buffer.getInt();
      maxValue = buffer.getInt();
      offset = buffer.getInt();
      limit = buffer.getInt();
      count = buffer.getInt();
      flag = buffer.get();
   }
}
