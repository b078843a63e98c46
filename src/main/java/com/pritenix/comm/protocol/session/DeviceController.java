package com.pritenix.comm.protocol.session;

import com.pritenix.comm.telegram.Telegram;
import com.pritenix.comm.telegram.TelegramException;
import com.pritenix.comm.codec.FrameCodec;
import com.pritenix.comm.codec.VersionTelegram;
import com.pritenix.comm.control.TelegramFactory;
import com.pritenix.comm.telegram.frame.Frame;
import com.pritenix.comm.service.transport.Connection;

import java.io.IOException;
import java.util.Locale;
import java.util.Scanner;

/**
 * Class implementing basic tasks around a device connection - 
 * reading firmware version, authenticating to the device,
 * detecting device type.
 */
public class DeviceController
{
   private FrameCodec frameCodec = new FrameCodec('G');
   private Connection connection;
   
   public DeviceController(Connection connection)
   {
      this.connection = connection;
   }
   
   /**
    * Get firmware version from the connected device.
    * <p/>
    * The firmware version is needed to determine which 
    * authentication telegram the device expects.
    * 
    * @return Firmware version as (int)(100 * floatVersion)
    * 
    * @throws IOException
    */
   public int readVersion() throws IOException
   {
      // Any reply that is missing or cannot be parsed leaves this at 0, because every exception
      // during parsing is swallowed.
      int version = 0;
      
      // Generate VERS frame
      byte[] bytes = frameCodec.encode("VERS");
      connection.write2(bytes);
      
      // Await and decode the response
      String resp = frameCodec.decode(frameCodec.readWithTimeout(connection, 100));
      
      // Parse firmware version from the frame character data
      try
      {
         Scanner scan = new Scanner(resp);
         scan.useLocale(Locale.US);
         // Skips the first token of the reply. The version is the next float, read with the US
         // locale so '.' is the decimal separator.
         scan.next();
         float fver = scan.nextFloat();
         scan.close();
         // The version is truncated to an int after scaling, so 2.5 becomes 250.
         version = (int)(100 * fver);
      }
      catch(Exception e)
      {
      }
      
      return version;      
   }
   
   /**
    * Authenticate to the device. 
    * 
    * @param versionCode Device firmware version as (int)(100 * floatVersion)
    * @param deviceType  Type of device being connected
    * 
    * @throws IOException  
    * @return true if the device responded with an ACK, or false otherwise.
    */
   public boolean sendAuthentication(int versionCode, int deviceType) throws IOException
   {
      byte[] bytes;
      
      // Generate authentication frame
      // e.g. OEM_SEN, PASS, PPLUS ...

      switch(deviceType)
      {
      // Type 2 sends ROT_MOD. Type 16 sends PPLUS from version code 210 on and PASS below it.
      // Every other type sends OEM_SEN.
      case 2:
         bytes = frameCodec.encode("ROT_MOD");
         break;
      case 16:
         if (versionCode >= 210)
            bytes = frameCodec.encode("PPLUS");
         else
            bytes = frameCodec.encode("PASS");
         break;
      default:
         bytes = frameCodec.encode("OEM_SEN");
         break;
      }
      
      // Send the frame
      connection.write2(bytes);

      // Wait for ACK from the device
      return waitForAck(versionCode, connection);
   }
   
   /**
    * Determine the type of device connected.
    * 
    * @param versionCode Device firmware version as (int)(100 * floatVersion)
    * @return detected device type code, or 0 if none was detected
    * 
    */
   public int detectDeviceType(int versionCode)
   {
      // Probes types in the order 1, 2, 16 and returns the first that answers a login. Any
      // IOException ends detection with 0.
      Telegram tgm;
      // Firmware below version code 210 gets 500 instead of 250 to reply, the same split
      // waitForAck uses.
      int timeout = versionCode < 210 ? 500 : 250;
      
      // Try device type 1; retried only while the authentication is not acknowledged
      for(int i = 0; i < 3; i++)
      {
         try
         {
            if (sendAuthentication(versionCode, 1))
            {
               tgm = new TelegramFactory(1).createLogin();
               tgm.send(connection.getOutputStream());
                  try
                  {
                     if (tgm.receiveWithTimeout(connection.getInputStream(),timeout))
                        return 1;
                  }
                  catch(TelegramException e)
                  {
                     // Ignored, treated as no answer
                  }
               // Once authentication is acknowledged there is no retry, even if the login gets no
               // answer; detection moves on to the next type.
               break;
            }
         }
         catch (IOException e)
         {
            return 0;
         } 
      }
      
      // Try device type 2; retried only while the authentication is not acknowledged
      for(int i = 0; i < 3; i++)
      {
         try
         {
            if (sendAuthentication(versionCode, 2))
            {
               tgm = new VersionTelegram();
               tgm.send(connection.getOutputStream());
                  try
                  {
                     if (tgm.receiveWithTimeout(connection.getInputStream(),timeout))
                        return 2;
                  }
                  catch(TelegramException e)
                  {
                     // Ignored, treated as no answer
                  }
               break;
            }
         }
         catch (IOException e)
         {
            return 0;
         } 
      }

      // Try device type 16 and distinguish its variants by the frame source
      try
      {
         if (sendAuthentication(versionCode, 16))
         {
            tgm = new TelegramFactory(16).createLogin();
            tgm.send(connection.getOutputStream());
            try
            {
               // Only a Frame reply carries a source to tell the variants apart. Any other reply
               // falls through to return 0.
               if (tgm.receiveWithTimeout(connection.getInputStream(), timeout) && tgm instanceof Frame)
               {
                  // Check the source code in the received frame
                  short source = ((Frame)tgm).source;
                  // Source 0x4815 maps to type 18 and 0x4825 maps to 17. Any other source stays
                  // type 16.
                  if (source == 0x4815)
                     return 18;
                  else if (source == 0x4825)
                     return 17;
                  else
                     return 16;
               }
            }
            catch (TelegramException e)
            {
               // Ignored, treated as no answer
            }
         }
         return 0;
      }
      catch(IOException e)
      {
         return 0;
      }
   }
   
   /**
    * 
    * @param versionCode Device firmware version as (int)(100 * floatVersion)
    * @param connection  Connection to use
    * @return true if the device responded with an ACK, or false otherwise.
    * @throws IOException
    */
   private boolean waitForAck(int versionCode, Connection connection) throws IOException
   {
      // Only an exact "ACK" counts. Calling equals on the literal gives false, not an exception,
      // when decode yields null.
      int timeout = versionCode < 210 ? 500 : 250; 
            
      String ack = frameCodec.decode(frameCodec.readWithTimeout(connection, timeout));
      return "ACK".equals(ack);
   }
}
