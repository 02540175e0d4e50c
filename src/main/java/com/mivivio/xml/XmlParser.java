package com.mivivio.xml;

import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base SAX handler for Utilities.parseXml, which gives it the reader before parsing and marks it
 * errored when parsing fails.
 */
public class XmlParser extends DefaultHandler {
	private XMLReader reader;
	private boolean errored = false;

	public XMLReader getReader() {
		return reader;
	}

	public void setReader(XMLReader reader) {
		this.reader = reader;
	}

	public boolean isErrored() {
		return errored;
	}

	public void setErrored(boolean errored) {
		this.errored = errored;
	}
}
