/*
 * Writes a ReaderConfiguration as UTF-8 XML in the layout ConfigParser reads back: a
 * porterConfiguration root, a readers element, and one reader element per Reader. write builds the
 * document and writeReader emits each reader's five child elements, using writeBoolean so flags
 * come out as the lowercase true or false that the parser accepts.
 */
package cz.obdalia.porter.blegui.xml;

import android.util.Xml;

import cz.obdalia.porter.blegui.model.Reader;
import cz.obdalia.porter.blegui.model.ReaderConfiguration;

import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

public class ConfigWriter
{
	private static final String NO_NAMESPACE = null;
	
	private void writeReader( Reader reader, XmlSerializer serializer) throws IOException
	{
		serializer.startTag(NO_NAMESPACE, "reader");
		{
			serializer.startTag(NO_NAMESPACE, "macAddress");
			serializer.text( reader.getMacAddress() );
			serializer.endTag(NO_NAMESPACE, "macAddress");

			serializer.startTag(NO_NAMESPACE, "name");
			serializer.text( reader.getName() );
			serializer.endTag(NO_NAMESPACE, "name");

			serializer.startTag(NO_NAMESPACE, "autoOpenEnabled");
			writeBoolean(reader.isAutoOpenEnabled(), serializer);
			serializer.endTag(NO_NAMESPACE, "autoOpenEnabled");

			serializer.startTag(NO_NAMESPACE, "useDefaultSignalStrengthThreshold");
			writeBoolean(reader.isUseDefaultSignalStrengthThreshold(), serializer);
			serializer.endTag(NO_NAMESPACE, "useDefaultSignalStrengthThreshold");
			
			serializer.startTag(NO_NAMESPACE, "signalStrengthThreshold");
			// The threshold is written in decimal, which readInt parses back with radix 10.
			serializer.text( String.valueOf(reader.getSignalStrengthThreshold()));		
			serializer.endTag(NO_NAMESPACE, "signalStrengthThreshold");
		}
		serializer.endTag(NO_NAMESPACE, "reader");
	}
	
	private void writeBoolean(boolean value, XmlSerializer serializer) throws IOException
	{
		if( value )
			serializer.text("true");
		else
			serializer.text("false");
	}
	
	public void write(ReaderConfiguration config, OutputStream outputStream) throws IOException 
	{
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(outputStream, "UTF-8");
        // Declares the document standalone; the tags that follow must be closed in reverse order
        // for well-formed output.
        serializer.startDocument("UTF-8", true);
        
        serializer.startTag(NO_NAMESPACE, "porterConfiguration");
        {
        	serializer.startTag(NO_NAMESPACE, "readers");
        	for( Reader reader : config.getReaders() )
        	{
        		writeReader(reader, serializer);
        	}
        	serializer.endTag(NO_NAMESPACE, "readers");
        }
        serializer.endTag(NO_NAMESPACE, "porterConfiguration");

        // Closes any still-open tags and flushes the output.
        serializer.endDocument();
	}
}
