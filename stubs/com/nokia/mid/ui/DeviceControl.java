/*
 * Stand-in for the Nokia UI API's device control, which no package registry serves. The vibrator
 * is a device: here a call writes what it asked for to standard output, so a run shows it.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
	private DeviceControl()
	{
	}

	public static void startVibra(int freq, long duration)
	{
		// The Nokia API throws IllegalArgumentException for a negative duration or a freq outside
		// 0 to 100, but this stub checks neither.
		System.out.println("DeviceControl.startVibra(" + freq + ", " + duration + ")");
	}
}
