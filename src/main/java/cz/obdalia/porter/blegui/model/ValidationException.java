/*
 * Carries the field identifier that ReaderValidator reports, such as name or macAddress.
 */
package cz.obdalia.porter.blegui.model;

public class ValidationException extends Exception
{
	private String reason;

	public ValidationException(String reason)
	{
		super();
		this.reason = reason;
	}

	public String getReason()
	{
		return reason;
	}
	
}
