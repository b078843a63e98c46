package com.pritenix.comm.service;

import android.os.Bundle;

/**
 * Hält die Konfiguration der statischen Instanz des Services fest.
 */
public class NotificationConfig {
    /**
     * Static values shared by every user of this class; each starts at the default below until
     * assigned.
     */
    public static int status = 0;
    public static String deviceName="";
    public static String lastMessage="";
    public static Class<?> activityClass = null;
    public static boolean running = false;
    public static int retryCount = 0;
    public static String action = null;
    public static Bundle extras = null;
    public static int notificationId = 0;
    public static int iconResId = 0;
    public static boolean enabled = false;
    public static String extraKey = null;
    public static String title = "";
    public static String text = "";

}
