package org.obvodex.android.netmonitor;

import android.util.Xml;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The host's part: Robolectric has no native parser behind android.util.Xml.parse, so this hands
 * the reader to the JDK's namespace-aware SAX parser.
 */
@Implements(Xml.class)
public class ShadowXml {
	@Implementation
	public static void parse(final Reader in, final ContentHandler handler) throws IOException, SAXException {
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			// The factory is not namespace-aware by default, and without this the handler may get
			// empty local names and namespace URIs.
			factory.setNamespaceAware(true);
			final XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(in));
		} catch (ParserConfigurationException e) {
			// Xml.parse declares no ParserConfigurationException, so it is wrapped in the
			// SAXException it does declare.
			throw new SAXException(e);
		}
	}
}
