package com.lantano.gcmunityplugin;

public class Constants {
    /**
     * PLEASE ENTER YOUR GCM_SENDER_ID HERE IF YOU WANT TO USE LANTANO NOTIFICATION SYSTEM
     */
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * PLEASE ENTER THE NOTIFICATION ID AND TITLE HERE IF YOU WANT YOUR OWN
     */
    public static final int NOTIFICATION_GCM_ID = 220119820;

    public static final String NOTIFICATION_GCM_TITLE = "DUNGEON RAID HEROES";

}
