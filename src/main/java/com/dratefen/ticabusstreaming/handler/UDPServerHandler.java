package com.dratefen.ticabusstreaming.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.dratefen.ticabusstreaming.helpers.Constant;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the server's settings XML (root element with one child per setting) and stores each
 * child's text under its element name in the preferences Constant.PREFS_NAME.
 */
public class UDPServerHandler extends DefaultHandler {

	private final SharedPreferences.Editor mEditor;
	private final StringBuilder mText = new StringBuilder();
	private int mDepth = 0;

	public UDPServerHandler(Context c) {
		mEditor = c.getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE).edit();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		mDepth++;
		mText.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		mText.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (mDepth == 2)
			mEditor.putString(qName.isEmpty() ? localName : qName, mText.toString().trim());
		mDepth--;
	}

	@Override
	public void endDocument() {
		mEditor.commit();
	}
}
