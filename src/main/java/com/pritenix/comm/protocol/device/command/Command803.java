package com.pritenix.comm.protocol.device.command;

import com.pritenix.comm.telegram.frame.Frame;

/**
 * Command frame of type 803.
 */
public class Command803 extends Frame
{
   public Command803()
   {
      super();
      // 0x323 is 803 in decimal, the number in the class name. It is set before prepare() runs.
      type = 0x323;
      prepare();
   }
   
   public Command803(Frame frame)
   {
      super(frame);
      type = 0x323;
      prepare();
   }
}
