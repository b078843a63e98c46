package com.pritenix.comm.protocol.telegram;

import com.pritenix.comm.telegram.Crc16;
import com.pritenix.comm.telegram.TelegramException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Telegram extends com.pritenix.comm.telegram.Telegram
{
   /** Telegram commands. */
   public static final String CMD_TYPE_1 = TelegramTokens.getCommandToken1();
   public static final String CMD_TYPE_2 = TelegramTokens.getCommandToken2();
   public static final String CMD_TYPE_3 = TelegramTokens.getCommandToken3();
   public static final String CMD_TYPE_4 = TelegramTokens.getCommandToken4();
   public static final String CMD_TYPE_5 = TelegramTokens.getCommandToken5();
   public static final String CMD_TYPE_6 = TelegramTokens.getCommandToken6();
   public static final String CMD_TYPE_7 = TelegramTokens.getCommandToken7();

   /** Command of the telegram. */
   private String command;

   /** The address field of the telegram. */
   private String address = "0000";

   /** Arguments of the telegram. */
   private List<String> arguments = new ArrayList<String>();

   
   public Telegram setCommand(String cmd)
   {
      this.command = cmd;
      return this;
   }

   public Telegram addArgument(String arg)
   {
      arguments.add(arg);
      return this;
   }

   public String getCommand()
   {
      return (command != null ? command : "");
   }

   public String getAddress()
   {
      return (address != null ? address : "");
   }

   public String[] getArguments()
   {
      return (arguments != null ? arguments.toArray(new String[] {}) : new String[] {});
   }

   /**
    * Strips '+' signs, so "+25" parses as 25. Unparsable text logs a stack trace and returns 0
    * instead of throwing.
    */
   public static int parseDecimal(String text) {
      int value = 0;
      try {
         text = text.replace("+", "");
         value = Integer.parseInt(text);
      } catch (NumberFormatException e) {
         e.printStackTrace();
      }
      return value;
   }

   /**
    * Joins two hex words as high << 16 | low, so "1" and "00FF" give 0x100FF = 65791. If either
    * part fails to parse, the result is 0.
    */
   public static long parseHexLong(String high, String low) {
      long value = 0;
      try {
         value = (Long.parseLong(high, 16) << 16) | Long.parseLong(low, 16);
      } catch (NumberFormatException e) {
         e.printStackTrace();
      }
      return value;
   }

   public void clearArguments()
   {
      arguments.clear();
   }

   /**
    * Wire layout is byte 24, then ASCII text made of 4 hex digits of body length, the 4-char
    * address, the body, and 4 hex digits of CRC16 over everything before it, then byte 10. The
    * body is the command, each argument preceded by a space, and a trailing space when any
    * argument exists. For example, "AB" with arguments "1" and "2" gives "AB 1 2 ", length field
    * "0007".
    */
   @Override
   protected boolean serialize(OutputStream stream) throws IOException
   {
      // Build telegram body
      String body = command;
      for (int i = 0; i < arguments.size(); i++)
         body += " " + arguments.get(i);
      if (arguments.size() != 0)
         body += " ";
      
      // Create and send telegram block
      String block = "";
      block += String.format("%04X",body.length());
      block += address;
      block += body;
      block += String.format("%04X", Crc16.calculate(block.getBytes()));
      stream.write(24);
      stream.write(block.getBytes());
      stream.write(10);
      return true;
   }

   /**
    * Returns false when no start byte is followed by a complete telegram, so the caller can read
    * more data and try again.
    */
   @Override
   protected boolean parse(ByteArrayOutputStream bos) throws TelegramException
   {
      byte[] buffer = bos.toByteArray();
      String content;

      for (int i = 0; i < buffer.length; i++)
      {
         // Incoming telegrams start with 0x19
         if (buffer[i] == 25)
         {
            // Header is complete
            if (buffer.length >= i + 10)
            {
               // Length of the telegram body
               String lengthText = new String(buffer, i + 1, 4);
               int len = Integer.parseInt(lengthText, 16);
               address = new String(buffer, i + 5, 4);
               // A complete telegram needs the start byte, 8 header chars, len body bytes and 4
               // CRC chars, which is i + 13 + len bytes.
               if (buffer.length >= i + 13 + len)
               {
                  // The buffer contains a complete looking telegram.
                  // Check if the CRC16 of the payload matches.
                  i += 9;
                  content = new String(buffer, i, len);
                  String _crc16 = new String(buffer, i + len, 4);
                  // String.split drops trailing empty strings, so the trailing space added by
                  // serialize leaves no empty last argument.
                  String[] args = content.split(" ");

                  // Calculate telegram payload CRC
                  String block = "";
                  block += lengthText;
                  block += address;
                  block += content;
                  String crc16 = String.format("%04X", Crc16.calculate(block.getBytes()));
                  if (!crc16.equals(_crc16))
                     throw new TelegramException("Telegram CRC16 mismatch!");
                  else
                  {
                     if (args.length !=0)
                     {
                        command = args[0];
                        for (int j = 1; j < args.length; j++)
                        {
                           arguments.add(args[j]);
                        }
                        return true;
                     }
                     else
                        throw new TelegramException("Telegram data block does not contain command");
                  }
               }
            }
         }
      }
      
      return false;
   }
   
   @Override
   public com.pritenix.comm.telegram.Telegram newInstance()
   {
      return new Telegram();
   }
}
