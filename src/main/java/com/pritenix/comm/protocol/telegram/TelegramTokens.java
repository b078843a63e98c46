package com.pritenix.comm.protocol.telegram;

// Decodes the XOR-encoded telegram command tokens.
public class TelegramTokens
{
   private static String commandToken1;
   private static String commandToken2;
   private static String commandToken3;
   private static String commandToken4;
   private static String commandToken5;
   private static String commandToken6;
   private static String commandToken7;

   private static boolean decoded = false;
   
   /**
    * Decodes all seven tokens on the first call. Later calls skip the work because decoded is then
    * true.
    */
   private static void decodeTokens()
   {
      if (decoded == false)
      {
         byte[] buf = new byte[] { 0x28, 0x72, 0x4F, 0x2B };
         xorDecode(buf);
         commandToken1 = new String(buf);

         buf = new byte[]{0x35, 0x78, 0x47, 0x2B, 0x28};
         xorDecode(buf);
         commandToken2 = new String(buf);

         buf = new byte[]{0x26, 0x7B, 0x4B, 0x24, 0x2E};
         xorDecode(buf);
         commandToken3 = new String(buf);

         buf = new byte[]{0x24, 0x67, 0x41, 0x2C, 0x32, 0x07};
         xorDecode(buf);
         commandToken4 = new String(buf);

         buf = new byte[]{0x28, 0x67, 0x41, 0x2C, 0x32, 0x07};
         xorDecode(buf);
         commandToken5 = new String(buf);

         buf = new byte[]{0x20, 0x7B, 0x42, 0x2C};
         xorDecode(buf);
         commandToken6 = new String(buf);

         buf = new byte[]{0x33, 0x72, 0x5C};
         xorDecode(buf);
         commandToken7 = new String(buf);
      }
      decoded = true;
   }
   
   /**
    * The XOR key depends only on position: 0x45 at index 0, and i*23 cut to a byte elsewhere (0x17
    * at index 1, 0x2E at index 2). Applying it twice restores the input.
    */
   private static void xorDecode(byte[] buf)
   {
      for(int i = 0; i < buf.length; i++)
      {
         buf[i] = (byte)(buf[i] ^ (i == 0 ? (byte)0x45 : (byte)(i * 23)));
      }
   }
   
   /**
    * Every getter triggers decoding, so the Telegram constants get their values whichever getter
    * runs first.
    */
   public static String getCommandToken1()
   {
      decodeTokens();
      return commandToken1;
   }
   
   public static String getCommandToken2()
   {
      decodeTokens();
      return commandToken2;
   }
   
   public static String getCommandToken3()
   {
      decodeTokens();
      return commandToken3;
   }
   
   public static String getCommandToken4()
   {
      decodeTokens();
      return commandToken4;
   }
   
   public static String getCommandToken5()
   {
      decodeTokens();
      return commandToken5;
   }
   
   public static String getCommandToken6()
   {
      decodeTokens();
      return commandToken6;
   }
   
   public static String getCommandToken7()
   {
      decodeTokens();
      return commandToken7;
   }
}
