/*
 * Strips HTML anchor tags with plain, case-sensitive indexOf scans, so "x <a href=y>go</a> z"
 * becomes "x go z".
 */
package com.brivovex.mobile.android.gameday.util;

public class HtmlHelper {
	// Removes opening and closing anchor tags, keeping the link text.
	public static String disableLinks(String aInText) {
		String txt = aInText;
		int idx = txt.indexOf("<a ");

		while (idx >= 0) {
			int tagEnd = txt.indexOf(">", idx);
			// An opening tag with no closing '>' ends this pass and leaves that tag and the rest
			// of the text untouched.
			if (tagEnd > 0) {
				txt = txt.substring(0, idx) + txt.substring(tagEnd+1);
			} else {
				break;
			}

			idx = txt.indexOf("<a ");
		}

		idx = txt.indexOf("</a");

		while (idx >= 0) {
			int tagEnd = txt.indexOf(">", idx);
			if (tagEnd > 0) {
				txt = txt.substring(0, idx) + txt.substring(tagEnd+1);
			} else {
				break;
			}

			idx = txt.indexOf("</a");
		}
		return txt;
	}
}
