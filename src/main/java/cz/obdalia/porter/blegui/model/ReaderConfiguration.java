/*
 * Wraps the reader list passed between ConfigParser and ConfigWriter; the parser leaves it null
 * when no readers element appears.
 */
package cz.obdalia.porter.blegui.model;

import java.util.List;

public class ReaderConfiguration
{
	private List<Reader> readers;

	public ReaderConfiguration(List<Reader> readers)
	{
		super();
		this.readers = readers;
	}

	public List<Reader> getReaders()
	{
		return readers;
	}

	public ReaderConfiguration()
	{
	}
	
	
}
