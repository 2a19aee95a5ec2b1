/*
 * Pull-parses XML into a HashMap keyed by lowercased element name. Each start tag stores the value
 * "tag", and text then overwrites the value under the most recently opened element, so for a
 * repeated element the last text wins. A rebuilt markup string without attributes is stored under
 * the key "string". Parsing ends at END_DOCUMENT or right after a closing tag named PG in any
 * case, so later content is ignored. The two methods differ only in input source and parser
 * settings.
 */
package com.dortafen.client.general;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses XML from strings and streams into maps of tag names and texts
 *
 */

public class XmlHandler {

    /**
     * Reads from a string. For "<a><b>x</b></a>" the result is a=tag, b=x and
     * string="<a><b>x</b></a>"; an element that never receives text keeps "tag".
     */
    HashMap<String, String> parseXmlToMap(String strXml) throws XmlPullParserException, IOException {
        XmlPullParserFactory pullParserFactory;
        pullParserFactory = XmlPullParserFactory.newInstance();
        pullParserFactory.setNamespaceAware(true);
        XmlPullParser parser = pullParserFactory.newPullParser();
        HashMap<String, String> packets = new HashMap<>();

        String strParsed = "";
        StringReader reader = new StringReader(strXml);
        parser.setInput(reader);
        int eventType = parser.getEventType();
        String previousName = "";


        while (//last tag
                eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_DOCUMENT) {
                if (parser.getName() != null) {
                    packets.put(parser.getName().toLowerCase(), "tag");
                }

            } else if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName() != null) {
                    strParsed += "<" + parser.getName() + ">";
                    packets.put(parser.getName().toLowerCase(), "tag");
                    previousName = parser.getName().toLowerCase();
                }

            } else if (eventType == XmlPullParser.END_TAG) {

                if (parser.getName() != null) {
                    strParsed += "</" + parser.getName() + ">";
                }
                // The PG end tag is appended before the break, so the rebuilt string ends with
                // that tag in its original case.
                if (parser.getName().equalsIgnoreCase("PG"))
                    break;


            } else if (eventType == XmlPullParser.TEXT) {
                // Text is stored under the most recently opened tag, even whitespace that comes
                // after that tag has closed. Attributes are dropped and text arrives unescaped, so
                // "&amp;" in the input appears as "&" in the rebuilt string.
                strParsed += parser.getText();
                packets.put(previousName, parser.getText());
            }

            eventType = parser.next();

        }
        // Stored last, so it replaces the value of any element that is itself named string.
        packets.put("string", strParsed);
        return packets;

    }

    /**
     * Reads from a stream without validation. The stream is not closed here, so closing it is left
     * to the caller.
     */
    public HashMap<String, String> receiveXml(InputStream is) throws XmlPullParserException, IOException {
        XmlPullParserFactory pullParserFactory;
        pullParserFactory = XmlPullParserFactory.newInstance();
        // Unlike parseXmlToMap, names keep any namespace prefix here, and the stream is decoded
        // as UTF-8.
        pullParserFactory.setNamespaceAware(false);
        pullParserFactory.setValidating(false);
        XmlPullParser parser = pullParserFactory.newPullParser();
        parser.setInput(is, "UTF-8");
        HashMap<String, String> packets = new HashMap<>();

        String strParsed = "";
        int eventType = parser.getEventType();
        String previousName = "";
        while (//last tag
                eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_DOCUMENT) {
                if (parser.getName() != null) {
                    packets.put(parser.getName().toLowerCase(), "tag");
                }

            } else if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName() != null) {
                    strParsed += "<" + parser.getName() + ">";
                    packets.put(parser.getName().toLowerCase(), "tag");
                    previousName = parser.getName().toLowerCase();
                }

            } else if (eventType == XmlPullParser.END_TAG) {

                if (parser.getName() != null) {
                    strParsed += "</" + parser.getName() + ">";
                }
                // Breaking here stops reading the stream, so any data after the PG end tag stays
                // unread.
                if (parser.getName().equalsIgnoreCase("PG"))
                    break;


            } else if (eventType == XmlPullParser.TEXT) {
                strParsed += parser.getText();
                packets.put(previousName, parser.getText());
            }

            eventType = parser.next();

        }
        packets.put("string", strParsed);
        return packets;

    }

}
