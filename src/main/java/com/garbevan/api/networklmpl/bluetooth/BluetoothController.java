/*
 * Lazily caches the default Bluetooth adapter in a static field and exposes this device's
 * Bluetooth address through it.
 */
package com.garbevan.api.networklmpl.bluetooth;

import android.bluetooth.BluetoothAdapter;

public class BluetoothController
{
	private static BluetoothAdapter adapter = null;
	public static final int DURATION = 300;


	static public String getDeviceAddress()
	{
		return getBluetoothAdapter().getAddress();
	}

	static public BluetoothAdapter getBluetoothAdapter()
	{
		if (adapter == null)
		{
			adapter = BluetoothAdapter.getDefaultAdapter();
		}
		return adapter;
	}
}
