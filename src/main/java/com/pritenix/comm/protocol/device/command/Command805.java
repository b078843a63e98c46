package com.pritenix.comm.protocol.device.command;

import com.pritenix.comm.telegram.frame.Frame;

/**
 * Command frame of type 805.
 */
public class Command805 extends Frame
{
   public Command805()
   {
      super();
      // 0x325 is 805 in decimal, the number in the class name. It is set before prepare() runs.
      type = 0x325;
      prepare();
   }
   
   public Command805(Frame frame)
   {
      super(frame);
      type = 0x325;
      prepare();
   }
}
