/*
 * SAX handler that turns an XML stream into a tree of XMLJSONObject nodes under one root; call
 * parse() and then getJSON(). While parsing, parent points at the innermost open element, and a
 * stack keeps the enclosing element's text buffer while a child collects its own.
 */
package com.brivovex.mobile.android.gameday.data;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLToJSON extends DefaultHandler {

	XMLJSONObject jo, currNode, parent;
	StringBuilder text;
	private final ArrayDeque<StringBuilder> textStack = new ArrayDeque<StringBuilder>();
	InputStream inputStream;

	public XMLToJSON(InputStream inputStream) {
		jo = new XMLJSONObject();
		this.inputStream = inputStream;
	}

	public void parse() throws ParserConfigurationException, SAXException, IOException {

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			if (spf != null) {
				// element and attribute names are read by their local names
				spf.setNamespaceAware(true);
				// do not resolve external entities from the document
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser sp;
				sp = spf.newSAXParser();
				sp.parse(inputStream, this);
			}
		} finally {
			if (inputStream != null)
				inputStream.close();
		}
	}

	public JSONObject getJSON() {
		return jo;
	}

	@Override
	public void startDocument() throws SAXException {
		// The root object acts as parent of the top-level element, so that element ends up stored
		// in it under its local name.
		parent = jo;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
		// Each element gets its own text buffer; the enclosing element's buffer is kept on a stack.
		if (text != null)
			textStack.push(text);
		text = new StringBuilder();
		currNode = new XMLJSONObject();

		try {
			currNode.setParent(parent);
			currNode.put("__name__", localName);
			for (int i = 0; i < atts.getLength(); i++) {
				currNode.put(atts.getLocalName(i), atts.getValue(i));
			}
			Object curr = parent.opt(localName);
			// The first child with a name is stored as an object; a second turns it into an array
			// of both and later ones are appended, so three b children of a give a three-element
			// array.
			if (curr != null) {
				if (curr instanceof JSONArray) {
					JSONArray ja = (JSONArray) curr;
					ja.put(currNode);
				} else if (curr instanceof JSONObject) {
					JSONArray ja = new JSONArray();
					parent.put(localName, ja);
					ja.put(curr);
					ja.put(currNode);
				}
			} else {
				parent.put(localName, currNode);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		parent = currNode;
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		currNode.setTextNode(text.toString());
		// Resuming the enclosing buffer joins text before and after a child into the parent's
		// text; the stack is empty only when the root closes.
		text = textStack.isEmpty() ? new StringBuilder() : textStack.pop();
		parent = currNode.getParent();
		currNode = parent; // last active node

	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may deliver one text run in several calls, so chunks are appended rather than
		// replaced.
		text.append(ch, start, length);
	}

}
