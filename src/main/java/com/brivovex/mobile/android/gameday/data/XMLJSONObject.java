package com.brivovex.mobile.android.gameday.data;

import org.json.JSONException;

/**
 * Node object produced when parsing incoming XML with XMLToJSON.
 * 
 * Applications should use following to initiate parsing.
 * 
 * XMLToJSON handler = new XMLToJSON(is); handler.parse(); JSONObject
 * jo=handler.getJSON();
 * 
 * The parser converts XML objects into simple JSONArray/JSONObject.
 * 
 * The object returned from JSONObject.opt(name) method is created based on
 * following rules:
 * 
 * - If there is only one matching node, then object returned is JSONObject - If
 * there is more than one matching then object returned is JSONArray - If there
 * are no matching notes, then null is returned
 * 
 * Attributes to a node are stored as keys in the JSONObject with their values.
 * 
 * To get text value of the node use getTextNode() method
 * 
 */
public class XMLJSONObject extends EZJSONObject {

	/**
	 * Text shares the key space with attributes, so an attribute named "__text__" is overwritten
	 * by the node text.
	 */
	public static final String TEXT_NODE_NAME = "__text__";
	/**
	 * Lets XMLToJSON climb back up on each end tag. The root object has no parent.
	 */
	XMLJSONObject parent;

	public void setParent(XMLJSONObject parent) {
		this.parent = parent;
	}

	public XMLJSONObject getParent() {
		return parent;
	}

	/**
	 * sets the text of the current node
	 */
	public void setTextNode(String text) {
		try {
			put(TEXT_NODE_NAME, text);
		} catch (JSONException e) {
			// A failed put is only printed; the node then has no text.
			e.printStackTrace();
		}
	}

	/**
	 * returns the text of the current node
	 */
	public String getTextNode() {
		// Returns null when no text has been set.
		return (String) this.opt(TEXT_NODE_NAME);
	}

}
