/*
 * Loads the message API definition from XML, taking the source from the API_URL property or from a
 * classpath resource named after the version. It tries the legacy reader first and falls back to
 * the rich reader. Only a rich-format load merges an addendum, whose segments replace base
 * segments of the same name and the generic ## segment of their type.
 */
package com.ralnoro.finance.fraud.transaction;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class XmlMessageApiFactory extends MessageApiFactory {
	private static final Logger logger = Logger.getLogger(XmlMessageApiFactory.class);
	public static void main(String...args) throws Exception {
		new XmlMessageApiFactory().loadMessageAPI("06.01.00");
	}
	@Override
	protected MessageAPI loadMessageAPI(String version) {
		final String apiURL = SystemProperty.API_URL.value;
		URL url;
		// With no URL set, version "06.01.00" becomes the resource "/06.01.00.xml"; if no such
		// resource exists, the version string itself is parsed as a URL.
		if(apiURL.isEmpty()) {
			String f = version.startsWith("/") ? version : "/"+version;
			f = f.endsWith(".xml") ? f : f+".xml";
			url = XmlMessageApiFactory.class.getResource(f);
			if(url == null) url = toURL(version);
		} else {
			url = toURL(apiURL);
		}
		MessageApiReader.Api api = null;
		try {
			api = new MessageApiReader.LegacyXmlReader(url).read();
		} catch(Exception e) {
			assert e != null;
		}
		if(api == null) {
			api = readRich(url);
			if(api == null) throw new IllegalArgumentException("Can't load "+version+"URL "+url);
			mergeAddendum(api);
		}
		return api.toMessageAPI(false);
	}
	private static URL toURL(String url) {
		try {
			return new URL(url);
		} catch(MalformedURLException e) {
			throw new IllegalArgumentException(url, e);
		}
	}

	private static MessageApiReader.Api readRich(URL url) {
		try {
			MessageApiReader.Api rv = new MessageApiReader.RichXmlReader(url).read();
			logger.debug("loaded \""+url+"\"");
			return rv;
		} catch (XPathExpressionException | SAXException | IOException | ParserConfigurationException e) {
			throw new RuntimeException("An error occured opening "+url, e);
		}
	}
	private static void mergeAddendum(MessageApiReader.Api api) {
		final MessageApiReader.Api addendum = readAddendum(api);
		if(addendum == null) return;
		HashMap<String, MessageApiReader.Segment> segs = new HashMap<>();
		for(MessageApiReader.Segment seg : api.segments) {
			MessageApiReader.Segment prev = segs.put(seg.name, seg);
			assert prev == null : prev;
		}
		// For example, an addendum segment named Q7 drops both Q## and Q7 from the base map.
		for(MessageApiReader.Segment seg : addendum.segments) {
			segs.remove(seg.name.charAt(0)+"##"); // an addendum segment replaces the generic <type>## segment
			segs.remove(seg.name);
		}
		// The remaining base segments are re-added in HashMap iteration order, followed by the
		// addendum's segments in their own order.
		api.segments.clear();
		api.segments.addAll(segs.values());
		for(MessageApiReader.Segment seg : addendum.segments) api.segments.add(seg);
	}
	private static MessageApiReader.Api readAddendum(MessageApiReader.Api api) {
		String addendumURL = SystemProperty.API_ADDENDUM_URL.value;
		String s;
		if(addendumURL.isEmpty()) {
			// MUST EXACTLY MATCH THE VERSION!
			s = "/"+api.version+"-addendum.xml";
			URL url = XmlMessageApiFactory.class.getResource(s);
			if(url == null) return null;
			return readRich(url);
		} else {
			// A value not ending in .xml is treated as a base, so "conf/api" with version 06.01.00
			// becomes "conf/api/06.01.00-addendum.xml".
			if(!addendumURL.endsWith(".xml")) {
				if(!addendumURL.endsWith("/")) addendumURL = addendumURL+"/";
				addendumURL = addendumURL+api.version+"-addendum.xml";
			}
			try {
				return readRich(new URL(addendumURL));
			} catch(MalformedURLException e) {
				throw new IllegalArgumentException(addendumURL, e);
			}
		}
	}
}
