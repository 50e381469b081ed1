/*
 * Holds the address, name and signal strength of a device found in a scan; RssiComparator sorts
 * such devices from strongest signal to weakest.
 */
package cz.obdalia.porter.blegui.model;

import java.util.Comparator;

public class ScannedDevice
{
	private String address;
	private String name;
	private int rssi;

	public ScannedDevice(String address, String name, int rssi)
	{
		super();
		this.address = address;
		this.name = name;
		this.rssi = rssi;
	}

	public String getAddress()
	{
		return address;
	}

	public ScannedDevice()
	{
	}

	public void setRssi(int rssi)
	{
		this.rssi = rssi;
	}

	public void setAddress(String macAddress)
	{
		this.address = macAddress;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getRssi()
	{
		return rssi;
	}
	
	public static class RssiComparator implements Comparator
	{
		public int compareByRssiDesc(ScannedDevice d1, ScannedDevice d2)
		{
			// Subtracting d1 from d2 reverses the order: for d1 at -60 and d2 at -80 the result is
			// -20, so d1 sorts first.
			return d2.getRssi()-d1.getRssi();
		}

		@Override
		public int compare(Object lhs, Object rhs)
		{
			return compareByRssiDesc((ScannedDevice) lhs,(ScannedDevice) rhs);
		}

	}
}
