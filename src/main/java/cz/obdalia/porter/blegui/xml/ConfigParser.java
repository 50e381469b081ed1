/*
 * Reads a reader configuration from XML with a pull parser. parse moves to the root,
 * parseConfiguration expects porterConfiguration holding a readers element, readReaders collects
 * each reader element, and readReader fills one Reader through readText, readInt and readBoolean.
 * Each read method starts at its element's start tag and returns on the matching end tag, so the
 * calling loop can continue with next. Any unexpected element name aborts with
 * ConfigParseException, and each reader is validated and, where possible, repaired before it is
 * added.
 */
package cz.obdalia.porter.blegui.xml;

import android.util.Xml;

import cz.obdalia.porter.blegui.model.Reader;
import cz.obdalia.porter.blegui.model.ReaderConfiguration;
import cz.obdalia.porter.blegui.model.ReaderValidator;
import cz.obdalia.porter.blegui.model.ValidationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConfigParser
{
	private static final String NO_NAMESPACE = null;
	
	
	public class ConfigParseException extends Exception
	{

		public ConfigParseException(String message)
		{
			super(message);
		}

	}
	
	private ReaderConfiguration parseConfiguration(XmlPullParser parser ) throws ConfigParseException, IOException, XmlPullParserException
	{
		List<Reader> readers = null;
		
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "porterConfiguration");
		// Nested elements consume their own end tags, so this loop stops at the end of
		// porterConfiguration; text and whitespace events are skipped. A repeated readers element
		// replaces the earlier list.
		while( parser.next() != XmlPullParser.END_TAG )
		{
			if( parser.getEventType() != XmlPullParser.START_TAG )
				continue;
			String name = parser.getName();
			if( name.equalsIgnoreCase("readers"))
			{
				readers = readReaders(parser);
			}
			else
			{
				throw new ConfigParseException("Unknown tag "+ parser.getName().toUpperCase());
			}
		}
		parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "porterConfiguration");
		return new ReaderConfiguration(readers);
	}

	private String readText(XmlPullParser parser, String tag ) throws IOException, XmlPullParserException
	{
		String result = "";
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
		// An empty element yields END_TAG here, so the empty string is returned.
		if (parser.next() == XmlPullParser.TEXT)
		{
			result = parser.getText();
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, tag);
		return result;
	}

	private int readInt(XmlPullParser parser, String tag ) throws ConfigParseException, IOException, XmlPullParserException
	{
		int result = 0;
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
		if (parser.next() == XmlPullParser.TEXT)
		{
			try
			{
				// Non-numeric text becomes a ConfigParseException; an empty element leaves 0.
				result = Integer.parseInt( parser.getText(), 10);
			}
			catch(NumberFormatException e)
			{
				throw new ConfigParseException( e.getMessage() );
			}
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, tag);
		return result;
	}

	private List<Reader> readReaders(XmlPullParser parser) throws ConfigParseException, IOException, XmlPullParserException
	{
		List<Reader> readers = new ArrayList<Reader>();
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "readers");
		while( parser.next() != XmlPullParser.END_TAG )
		{
			if( parser.getEventType() != XmlPullParser.START_TAG )
				continue;
			String name = parser.getName();
			if( name.equalsIgnoreCase("reader"))
			{
				readers.add(readReader(parser));
			}
			else
			{
				throw new ConfigParseException("Unknown tag "+ parser.getName().toUpperCase());
			}
		}
		parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "readers");
		return readers;
	}

	private Reader readReader(XmlPullParser parser) throws ConfigParseException, IOException, XmlPullParserException
	{
		Reader reader = new Reader();
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "reader");
		// Children may come in any order and any may be missing; a missing one keeps the value
		// from the no-argument Reader constructor.
		while( parser.next() != XmlPullParser.END_TAG )
		{
			if( parser.getEventType() != XmlPullParser.START_TAG )
				continue;
			String name = parser.getName();
			if( name.equalsIgnoreCase("name"))
			{
				reader.setName( readText(parser, "name") );
			}
			else if( name.equalsIgnoreCase("macAddress"))
			{
				reader.setMacAddress( readText(parser, "macAddress") );
			}
			else if( name.equalsIgnoreCase("autoOpenEnabled"))
			{
				reader.setAutoOpenEnabled(readBoolean(parser,"autoOpenEnabled"));
			}
			else if( name.equalsIgnoreCase("useDefaultSignalStrengthThreshold"))
			{
				reader.setUseDefaultSignalStrengthThreshold(readBoolean(parser, "useDefaultSignalStrengthThreshold"));
			}
			else if( name.equalsIgnoreCase("signalStrengthThreshold"))
			{
				reader.setSignalStrengthThreshold(readInt(parser, "signalStrengthThreshold"));
			}
			else
			{
				throw new ConfigParseException("Unknown tag "+ parser.getName().toUpperCase());
			}
		}
		parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, "reader");
		
		boolean valid = false;		
		// Validation is retried after each repair because validate stops at the first failing
		// field: a 60-character name is cut to 50, then a threshold of 70 or 3 is set to 50, then
		// the reader passes. An invalid MAC address ends parsing with an error.
		while( !valid )
		{
			try
			{
				ReaderValidator.validate(reader);
				valid = true;
			}
			catch( ValidationException vex )
			{
				// A name failure with a null or at most 50-character name means the name is
				// missing; only an over-long name is truncated to its first 50 characters.
				if( "name".equals(vex.getReason()))
				{
					// nazev muze byt dlouhy
					if(reader.getName() == null || reader.getName().length() <= 50)
						throw new ConfigParseException("Reader "+ vex.getReason()+ " missing");
					reader.setName(reader.getName().substring(0,50));
				}				
				else if( "signalStrengthThreshold".equals(vex.getReason()))
					reader.setSignalStrengthThreshold(50);
				else
					throw new ConfigParseException("Invalid data in reader "+ vex.getReason());
			}
		}
		
		return reader;
	}

	private boolean readBoolean( XmlPullParser parser, String tag ) throws ConfigParseException, IOException, XmlPullParserException
	{
		boolean result = false;
		parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);
		if (parser.next() == XmlPullParser.TEXT)
		{
			String text = parser.getText();
			// Case is ignored, so TRUE and False are accepted; an empty element gives false.
			if( "true".equalsIgnoreCase(text))
				result = true;
			else if("false".equalsIgnoreCase(text))
				result = false;
			else
				throw new ConfigParseException("Invalid boolean value");
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, tag);
		return result;
	}

	public ReaderConfiguration parse( InputStream is ) throws ConfigParseException, IOException, XmlPullParserException
	{
		XmlPullParser parser = Xml.newPullParser();
		// Namespace processing is off, matching the null namespace in every require call; a null
		// encoding lets the parser detect it from the stream.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(is, null);
		// Moves to the root start tag, past the XML declaration and whitespace.
		parser.nextTag();
		return parseConfiguration(parser);
	}
	
}
