package com.nokia.mid.ui;

/**
 * Stand-in for the phone's vibration device: it prints what it was asked to do and does nothing
 * else.
 */
public class DeviceControl {

	public static void startVibra(int freq, long duration) {
		System.out.println("DeviceControl: vibrate at " + freq + " for " + duration + " ms");
	}
}
