/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DeviceControl, the phone's vibrator: a device,
 * so this only keeps the last request and vibrates nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

   public static int vibraFrequency;
   public static long vibraDuration;

   public static void startVibra(int frequency, long duration) {
      vibraFrequency = frequency;
      vibraDuration = duration;
   }
}
