package com.pritenix.comm.protocol.telegram;

/**
 * Holds raw integers from a status telegram. Voltages are in thousandths and temperature in
 * tenths, so 3650 reads as 3.65 and 235 reads as 23.5.
 */
public class DeviceStatus
{
   private int batteryVoltage = 0;
   private int supplyVoltage = 0;
   private long serialNumber = 0;
   private int temperature = 0;
   private String label = "0000";

   
   public float getBatteryVoltage()
   {
      return batteryVoltage / 1000.0f;
   }

   public void setBatteryVoltage(int batteryVoltage)
   {
      this.batteryVoltage = batteryVoltage;
   }

   public float getSupplyVoltage()
   {
      return supplyVoltage / 1000.0f;
   }

   public void setSupplyVoltage(int v)
   {
      supplyVoltage = v;
   }

   public long getSerialNumber()
   {
      return serialNumber;
   }

   public void setSerialNumber(long serialNumber)
   {
      this.serialNumber = serialNumber;
   }

   public float getTemperature()
   {
      return temperature / 10.0f;
   }

   public void setTemperature(int temperature)
   {
      this.temperature = temperature;
   }

   /**
    * @return the label
    */
   public String getLabel()
   {
      return label;
   }

   /**
    * @param label
    *            the label to set
    */
   public void setLabel(String label)
   {
      this.label = label;
   }
}
