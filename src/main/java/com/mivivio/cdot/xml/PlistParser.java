/*
 * Reads a property-list style XML resource into plain Java collections using a pull parser. At the
 * top level, each array element becomes a List appended to one outer list, and the pairs of each
 * dict element are merged into one map. Any other top-level element, such as a wrapper, is skipped
 * with all its content. Nested arrays and dicts recurse through readArray and readDict. Inside a
 * dict, only a key followed by a string or real value is kept, as a String or Double. Each reader
 * starts on its opening tag and returns on its closing tag.
 */
package com.mivivio.cdot.xml;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlistParser {
	private PlistParser() {
		
	}
	
	/**
	 * The result holds one entry: "array" with the list of top-level arrays when any were found,
	 * otherwise "dictionary" with the merged dicts, otherwise null is returned. A parse or I/O
	 * error is printed and yields an empty map, because entries are added only after the loop. The
	 * parser is closed in every case.
	 */
	public static Map getPlist(Context context, int xmlResId) {
		Map mapPlist = new HashMap();
		
		XmlResourceParser xmlResourceParser = context.getResources().getXml(xmlResId);
		
		try {
			List listArray = new ArrayList();
			Map<String, Object> mapDict = new HashMap<String, Object>();
			while (xmlResourceParser.next() != XmlPullParser.END_DOCUMENT) {
				if (xmlResourceParser.getEventType() == XmlPullParser.START_TAG) {
					String tag = xmlResourceParser.getName();
					
					if (tag.equals("array")) {
						List array = readArray(xmlResourceParser);
						listArray.add(array);
					} else if (tag.equals("dict")) {
						Map dict = readDict(xmlResourceParser);
						// When several top-level dicts share a key, the dict read last wins.
						mapDict.putAll(dict);
					} else {
						skip(xmlResourceParser);
					}
				}
			}
			
			if (listArray.size() > 0) {
				// When both arrays and dicts appear at the top level, only the arrays are
				// returned.
				mapPlist.put("array", listArray);
			} else if (mapDict.size() > 0) {
				mapPlist.put("dictionary", mapDict);
			} else {
				mapPlist = null;
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			xmlResourceParser.close();
		}
		
		return mapPlist;
	}
	
	@SuppressWarnings("unchecked")
	private static List readArray(XmlPullParser xmlResourceParser) throws XmlPullParserException, IOException {
		List listArray = new ArrayList();
		
		xmlResourceParser.require(XmlPullParser.START_TAG, null, "array");
		// The loop stops at the first END_TAG seen at this level, which is the array's own closing
		// tag. Each nested element is consumed fully by a recursive call or by skip.
		while (xmlResourceParser.next() != XmlPullParser.END_TAG) {
			if (xmlResourceParser.getEventType() == XmlPullParser.START_TAG) {
				String tag = xmlResourceParser.getName();
				
				if (tag.equals("array")) {
					List array = readArray(xmlResourceParser);
					listArray.add(array);
				} else if (tag.equals("dict")) {
					Map dict = readDict(xmlResourceParser);
					listArray.add(dict);
				} else {
					skip(xmlResourceParser);
				}
			}
		}
		
		return listArray;
	}
	
	@SuppressWarnings("unchecked")
	private static Map readDict(XmlPullParser xmlResourceParser) throws XmlPullParserException, IOException {
		Map mapDict = new HashMap();
		
		xmlResourceParser.require(XmlPullParser.START_TAG, null, "dict");
		while (xmlResourceParser.next() != XmlPullParser.END_TAG) {
			if (xmlResourceParser.getEventType() == XmlPullParser.START_TAG) {
				String tag = xmlResourceParser.getName();
				
				if (tag.equals("key")) {
					Map map = readKey(xmlResourceParser);
					mapDict.putAll(map);
				} else {
					skip(xmlResourceParser);
				}
			}
		}
		
		return mapDict;
	}
	
	@SuppressWarnings("unchecked")
	private static Map readKey(XmlPullParser xmlResourceParser) throws IOException, XmlPullParserException {
		Map mapKey = new HashMap();
		
		xmlResourceParser.require(XmlPullParser.START_TAG, null, "key");
		String key = readText(xmlResourceParser);
		xmlResourceParser.require(XmlPullParser.END_TAG, null, "key");
		
		if (xmlResourceParser.next() != XmlPullParser.END_TAG) {
			String tag = xmlResourceParser.getName();
			
			if (tag.equals("string")) {
				String value = readString(xmlResourceParser);
				mapKey.put(key, value);
			} else if (tag.equals("real")) {
				double latLng = readReal(xmlResourceParser);
				mapKey.put(key, latLng);
			} else {
				skip(xmlResourceParser);
			}
		}
		
		return mapKey;
	}
	
	private static String readString(XmlPullParser xmlResourceParser) throws IOException, XmlPullParserException {
		xmlResourceParser.require(XmlPullParser.START_TAG, null, "string");
		String text = readText(xmlResourceParser);
		xmlResourceParser.require(XmlPullParser.END_TAG, null, "string");
		
		return text;
	}
	
	private static String readText(XmlPullParser xmlResourceParser) throws IOException, XmlPullParserException
	{
		// For an empty element the parser is already on the end tag and "" is returned. With text,
		// nextTag moves on to the end tag, so either way the caller's require for END_TAG holds.
		String result = "";
		if (xmlResourceParser.next() == XmlPullParser.TEXT)
		{
			result = xmlResourceParser.getText();
			xmlResourceParser.nextTag();
		}
		return result;
	}
	
	private static double readReal(XmlPullParser xmlResourceParser) throws IOException, XmlPullParserException
	{
		double result = 0;
		if (xmlResourceParser.next() == XmlPullParser.TEXT)
		{
			// Non-numeric text throws NumberFormatException, which getPlist does not catch. An
			// empty real yields 0.
			result = Double.valueOf(xmlResourceParser.getText());
			xmlResourceParser.nextTag();
		}
		return result;
	}
	
	private static void skip(XmlPullParser xmlResourceParser) throws XmlPullParserException, IOException {
		if (xmlResourceParser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		
		// Depth counts open elements from the starting tag. For <a><b/></a>: start at a gives 1, b
		// opens to 2, b closes to 1, a closes to 0. The parser stops on a's closing tag.
		int depth = 1;
		while (depth != 0) {
			switch (xmlResourceParser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
				
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
}
