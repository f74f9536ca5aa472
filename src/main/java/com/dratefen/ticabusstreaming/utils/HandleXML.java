package com.dratefen.ticabusstreaming.utils;

import android.content.Context;
import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Reads and writes the launcher's network.xml: {@code <network><ssid>..</ssid><pass>..</pass></network>}.
 */
public class HandleXML {

	private static final String TAG = "HandleXML";

	public HandleXML(Context c) {
	}

	private DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setExpandEntityReferences(false);
		return f.newDocumentBuilder();
	}

	/** The root element of the XML in the stream. */
	public Element getStreamDomElement(InputStream in) throws Exception {
		return builder().parse(in).getDocumentElement();
	}

	/**
	 * [ssid, pass] of the element, or of the file when element is null (an empty list when the
	 * file doesn't exist). A missing entry is null.
	 */
	public ArrayList<String> parseNetworkXMLFile(String filePath, Element element) throws Exception {
		ArrayList<String> list = new ArrayList<String>();
		if (element == null) {
			File file = new File(filePath);
			if (!file.exists())
				return list;
			element = builder().parse(file).getDocumentElement();
		}
		list.add(childText(element, "ssid"));
		list.add(childText(element, "pass"));
		return list;
	}

	private static String childText(Element element, String name) {
		NodeList nodes = element.getElementsByTagName(name);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
	}

	/** Writes a new network.xml with the given ssid and password, creating its folder. */
	public void replaceDocument(String filePath, String ssid, String pass) {
		try {
			Document doc = builder().newDocument();
			Element network = doc.createElement("network");
			doc.appendChild(network);
			network.appendChild(doc.createElement("ssid")).setTextContent(ssid);
			network.appendChild(doc.createElement("pass")).setTextContent(pass);
			File file = new File(filePath);
			file.getParentFile().mkdirs();
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			FileOutputStream out = new FileOutputStream(file);
			try {
				t.transform(new DOMSource(doc), new StreamResult(out));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "replaceDocument " + e);
		}
	}
}
