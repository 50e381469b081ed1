/*
 * Plain holder for one reader's settings, filled either by the full constructor or by the
 * no-argument constructor plus setters, as ReaderDatabase and ConfigParser do. The id stays -1
 * until the database supplies a row id, and its accessors are protected, so only same-package code
 * such as ReaderDatabase can read or set it.
 */
package cz.obdalia.porter.blegui.model;

public class Reader
{
	/**
	 * -1 marks a reader with no database row yet; ReaderDatabase then leaves _id out so SQLite
	 * generates one.
	 */
	private long id = -1;
	
	private String macAddress; // unikatni identifikace ctecky
	
	private String name;
	private boolean autoOpenEnabled;
	/**
	 * Starts true so a reader built with the no-argument constructor uses the default threshold
	 * unless a setter changes it.
	 */
	private boolean useDefaultSignalStrengthThreshold =true; 
	private int signalStrengthThreshold;
	
	
	public Reader(String macAddress, String name, boolean autoOpenEnabled, boolean useDefaultSignalStrengthThreshold, int signalStrengthThreshold)
	{
		super();
		this.macAddress = macAddress;
		this.name = name;
		this.autoOpenEnabled = autoOpenEnabled;
		this.useDefaultSignalStrengthThreshold = useDefaultSignalStrengthThreshold;
		this.signalStrengthThreshold = signalStrengthThreshold;
	}
	
	protected long getId()
	{
		return id;
	}
	public void setSignalStrengthThreshold(int signalStrengthThreshold)
	{
		this.signalStrengthThreshold = signalStrengthThreshold;
	}
	protected void setId(long id)
	{
		this.id = id;
	}
	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}
	public void setAutoOpenEnabled(boolean autoOpenEnabled)
	{
		this.autoOpenEnabled = autoOpenEnabled;
	}
	public String getMacAddress()
	{
		return macAddress;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public void setUseDefaultSignalStrengthThreshold(boolean useDefaultSignalStrengthThreshold)
	{
		this.useDefaultSignalStrengthThreshold = useDefaultSignalStrengthThreshold;
	}
	public String getName()
	{
		return name;
	}
	public boolean isAutoOpenEnabled()
	{
		return autoOpenEnabled;
	}
	public boolean isUseDefaultSignalStrengthThreshold()
	{
		return useDefaultSignalStrengthThreshold;
	}
	public int getSignalStrengthThreshold()
	{
		return signalStrengthThreshold;
	}
	public Reader()
	{
	}
	
	
}
