package com.pritenix.comm.protocol.device.info;

import com.pritenix.comm.telegram.frame.Frame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Device info frame.
 */
public class DeviceInfo extends Frame
{
   public int typeCode = 0;
   
   public int subtype = 0;
   
   /** Only the low 16 bits of the transmitted value are kept. */
   public int serialNumber = 0;

   
   /**
    * Constructor.
    * 
    * @param frame  Received frame to interpret as device info
    */
   public DeviceInfo(Frame frame)
   {
      super(frame);
      
      // Parse the fields
      ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
      // The payload is read little-endian, and each 16-bit read is masked so values above 0x7FFF
      // stay positive (0..65535) instead of turning negative.
      typeCode = buffer.getShort() & 0xFFFF;
      subtype = buffer.getShort() & 0xFFFF;
      serialNumber = buffer.getInt() & 0xFFFF;
   }
}
