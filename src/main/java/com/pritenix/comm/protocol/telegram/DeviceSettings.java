package com.pritenix.comm.protocol.telegram;

import com.pritenix.comm.telegram.Complex;

/**
 * Filled by TelegramParser.toDeviceSettings. Numeric fields keep the raw integers received and are
 * scaled only in the getters.
 */
public class DeviceSettings
{
   private long serialNumber = 0;
   /**
    * TelegramParser overwrites this default with the telegram's address field.
    */
   private String password = "0000"; // password/address

   private int firstLatitude = 0;
   private int firstLongitude = 0;

   private int secondLatitude = 0;
   private int secondLongitude = 0;

   private int thirdLatitude = 0;
   private int thirdLongitude = 0;

   private float speed = 0;
   private boolean metric = true;
   private float altitude = 0;
   
   
   public DeviceSettings()
   {
   }
   
   public DeviceSettings(boolean _metric)
   {
      metric = _metric;
   }

   public void setFirstPosition(int latitude, int longitude)
   {
      firstLatitude = latitude;
      firstLongitude = longitude;
   }

   /**
    * Coordinates are stored as integer millionths, so 48123456 becomes 48.123456. Latitude is the
    * first value of the Complex and longitude the second.
    */
   public Complex getFirstPosition()
   {
      double lat = firstLatitude / 1000000.0;
      double lon = firstLongitude / 1000000.0;
      return new Complex(lat,lon);
   }
   
   public void setSecondPosition(int latitude, int longitude)
   {
      this.secondLatitude = latitude;
      this.secondLongitude = longitude;
   }

   public Complex getSecondPosition()
   {
      double lat = secondLatitude / 1000000.0;
      double lon = secondLongitude / 1000000.0;
      return new Complex(lat,lon);
   }

   public void setThirdPosition(int latitude, int longitude)
   {
      this.thirdLatitude = latitude;
      this.thirdLongitude = longitude;
   }

   public Complex getThirdPosition()
   {
      double lat = thirdLatitude / 1000000.0;
      double lon = thirdLongitude / 1000000.0;
      return new Complex(lat,lon);
   }

   public void setSpeed(int _speed)
   {
      speed = _speed;
   }

   /**
    * Speed and altitude are stored in thousandths, so 12500 is returned as 12.5.
    */
   public float getSpeed()
   {
      return speed / 1000.0f;
   }
   
   public void setAltitude(int alt)
   {
      altitude = alt;
   }

   public float getAltitude()
   {
      return altitude / 1000.0f;
   }

   /**
    * Sets the serial number field of the object to the value given as parameter.
    *
    * @param v  serial number
    */
   public void setSerialNumber(long v)
   {
      serialNumber = v;
   }

   /**
    * @return the password
    */
   public String getPassword()
   {
      return password;
   }

   /**
    * @param password
    *            the password to set
    */
   public void setPassword(String password)
   {
      this.password = password;
   }
}
