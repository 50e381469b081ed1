/*
 * Checks a Reader and throws ValidationException naming the first failing field, in the order MAC
 * address, name, threshold. ConfigParser uses that reason to repair or reject readers loaded from
 * XML.
 */
package cz.obdalia.porter.blegui.model;

import android.bluetooth.BluetoothAdapter;

public final class ReaderValidator
{
	private static void checkStringLength( String str, int minLength, int maxLength, String extId) throws ValidationException
	{
		if( str == null || str.length() < minLength || str.length() > maxLength)
			throw new ValidationException(extId);
	}
	
	private static void checkRange( int i, int min, int max, String extId ) throws ValidationException
	{
		if( i < min || i > max )
			throw new ValidationException(extId);
	}
	
	private static void checkMacAddress(String str, String extId) throws ValidationException
	{
		if( str == null || !BluetoothAdapter.checkBluetoothAddress(str))
			throw new ValidationException(extId);
	}
	
	
	public static void validate( Reader reader ) throws ValidationException
	{
		checkMacAddress(reader.getMacAddress(), "macAddress");
		// Minimum length 0 lets an empty name pass; only null or over 50 characters fails.
		checkStringLength(reader.getName(), 0, 50, "name");
		checkRange(reader.getSignalStrengthThreshold(), 5, 50, "signalStrengthThreshold");
	}
}
