/*
 * loadMindMap opens the URI, parses it into a DOM and closes the stream. It then probes for write
 * access and wraps the DOM in a MindMapDocument, whose constructor rejects non-maps. saveMindMap
 * streams that same DOM back through an identity Transformer.
 */
package com.zalvavik.android.mindmap;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Reads and writes .mm files through the content resolver, so file: and content: URIs both work.
 */
public class MindMapStorage {

	/**
	 * Throws when the file cannot be read or is not a FreeMind map. A map that cannot be written
	 * loads read-only.
	 */
	public MindMapDocument loadMindMap(Uri uri, ContentResolver resolver) throws Exception {
		Document document;
		InputStream input = resolver.openInputStream(uri);
		try {
			// Text that is not XML fails here, and the finally closes the stream either way.
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
		} finally {
			input.close();
		}
		// The write probe runs before the constructor, so a well-formed non-map is probed before
		// it is rejected.
		return new MindMapDocument(uri, document, !isWritable(uri, resolver));
	}

	private boolean isWritable(Uri uri, ContentResolver resolver) {
		// "wa" appends, so opening for writing leaves the content as it is.
		try {
			resolver.openOutputStream(uri, "wa").close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Replaces the content at the map's URI with its DOM.
	 */
	public void saveMindMap(MindMapDocument map, Context context) throws Exception {
		// "wt" truncates, so a shorter map leaves no tail of the old content.
		OutputStream output = context.getContentResolver().openOutputStream(map.getUri(), "wt");
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// The written file starts directly with the map element.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(map.document), new StreamResult(output));
		} finally {
			output.close();
		}
	}
}
