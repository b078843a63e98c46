package com.pritenix.comm.protocol.telegram;

/**
 * The TelegramParser class has static methods to determine the type of
 * received telegrams.
 */
public class TelegramParser
{
   /**
    * A null telegram never matches any type. An unset command is compared as "".
    */
   public static boolean isType2(Telegram command)
   {
      if (command != null)
         return command.getCommand().equals(Telegram.CMD_TYPE_2);
      else
         return false;
   }

   public static boolean isType4(Telegram command)
   {
      if (command != null)
         return command.getCommand().equals(Telegram.CMD_TYPE_4);
      else
         return false;
   }

   public static boolean isType5(Telegram command)
   {
      if(command != null)
         return command.getCommand().equals(Telegram.CMD_TYPE_5);
      else
         return false;
   }

   public static boolean isType1(Telegram command)
   {
      if(command != null)
         return command.getCommand().equals(Telegram.CMD_TYPE_1);
      else
         return false;
   }

   public static boolean isType3(Telegram command)
   {
      if(command != null)
         return command.getCommand().equals(Telegram.CMD_TYPE_3);
      else
         return false;
   }

   public static boolean isType6(Telegram command)
   {
      if(command != null)
         return command.getCommand().equals(Telegram.CMD_TYPE_6);
      else
         return false;
   }

   /**
    * Returns null unless the telegram is type 2, 4 or 5 and has at least five arguments; extra
    * arguments are ignored. The arguments are battery, supply, temperature, then the serial as
    * high and low hex words. The address becomes the label. Unparsable numbers become 0 rather
    * than failing.
    */
   public static DeviceStatus toMeasurementData(Telegram command)
   {
      if (isType2(command) || isType4(command) || isType5(command))
      {
         String[] args = command.getArguments();
         if (args.length >= 5)
         {
            DeviceStatus msgData = new DeviceStatus();
            msgData.setBatteryVoltage(Telegram.parseDecimal(args[0]));
            msgData.setSupplyVoltage(Telegram.parseDecimal(args[1]));
            msgData.setTemperature(Telegram.parseDecimal(args[2]));
            msgData.setSerialNumber(Telegram.parseHexLong(args[3], args[4]));
            msgData.setLabel(command.getAddress());
            return msgData;
         }
      }
      return null;
   }

   /**
    * Returns null unless the telegram is type 6 and has at least ten arguments. These are three
    * latitude/longitude pairs, then altitude at index 6, speed at index 7, and the serial as high
    * and low hex words. The address becomes the password.
    */
   public static DeviceSettings toDeviceSettings(Telegram command)
   {
      if (isType6(command))
      {
         String[] args = command.getArguments();
         if (args.length >= 10)
         {
            DeviceSettings settings = new DeviceSettings();
            settings.setFirstPosition(Telegram.parseDecimal(args[0]),Telegram.parseDecimal(args[1]));
            settings.setSecondPosition(Telegram.parseDecimal(args[2]),Telegram.parseDecimal(args[3]));
            settings.setThirdPosition(Telegram.parseDecimal(args[4]),Telegram.parseDecimal(args[5]));
            settings.setAltitude(Telegram.parseDecimal(args[6]));
            settings.setSpeed(Telegram.parseDecimal(args[7]));
            settings.setSerialNumber(Telegram.parseHexLong(args[8],args[9]));
            settings.setPassword(command.getAddress());
            return settings;
         }
      }
      return null;
   }
}
