package com.pritenix.comm.protocol.device.command;

import com.pritenix.comm.telegram.frame.Frame;

/**
 * Command frame of type 801.
 */
public class Command801 extends Frame
{
   public Command801()
   {
      super();
      // 0x321 is 801 in decimal, the number in the class name. It is set before prepare() runs.
      type = 0x321;
      prepare();
   }
   
   public Command801(Frame frame)
   {
      super(frame);
      type = 0x321;
      prepare();
   }
}
