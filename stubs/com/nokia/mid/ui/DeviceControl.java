/*
 * Stand-in for the phone maker's device control: there is no vibrator here, so it does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void stopVibra() {
    }
}
