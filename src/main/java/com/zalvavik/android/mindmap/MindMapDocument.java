/*
 * A MindMapDocument wraps a parsed .mm DOM and builds the MindMapNode tree from its root. Lookup,
 * node creation and JSON output all start from that root. A node made by createNode is reachable
 * by findNodeById only after the caller adds it to its parent.
 */
package com.zalvavik.android.mindmap;

import android.net.Uri;

import com.google.gson.GsonBuilder;

import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One FreeMind map: the DOM of its .mm file, whose first node element under map is the root, and
 * the MindMapNode tree that edits that DOM in place.
 */
public class MindMapDocument {
	private final Uri uri;
	final Document document;
	private final boolean readOnly;
	/**
	 * getKeywords hands out this same set, so callers see later additions and can change it.
	 */
	private final Set<String> keywords = new LinkedHashSet<String>();
	private final MindMapNode rootNode;

	public MindMapDocument(Uri uri, Document document, boolean readOnly) {
		this.uri = uri;
		this.document = document;
		this.readOnly = readOnly;
		Node root = document.getDocumentElement().getFirstChild();
		// Text, comments and other elements before the first node child are skipped.
		while (root != null && !"node".equals(root.getNodeName())) {
			root = root.getNextSibling();
		}
		// Both checks run after the search, so a map with no node child and a node under some
		// other element (as in <html><node/></html>) are both rejected.
		if (!"map".equals(document.getDocumentElement().getNodeName()) || root == null) {
			throw new IllegalArgumentException("Not a FreeMind map: " + uri);
		}
		this.rootNode = new MindMapNode(this, root, null);
	}

	public Uri getUri() {
		return uri;
	}

	public MindMapNode getRootNode() {
		return rootNode;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public String toJson() {
		// The whole tree comes out as one JSON object rooted at rootNode. The fields of each node
		// are up to MindNodeSerializer.
		return new GsonBuilder().registerTypeAdapter(MindMapNode.class, new MindNodeSerializer())
				.create().toJson(rootNode);
	}

	public MindMapNode findNodeById(String id) {
		return findNodeById(rootNode, id);
	}

	private MindMapNode findNodeById(MindMapNode node, String id) {
		// Comparing from id means a null id argument throws rather than matching a node without
		// one.
		if (id.equals(node.getId())) {
			return node;
		}
		for (MindMapNode child : node.getChildren()) {
			MindMapNode found = findNodeById(child, id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * A new, empty plain-text node for parent, not yet added to it. It is marked folded until its
	 * first update, so a cancelled edit can tell that it was never saved.
	 */
	public MindMapNode createNode(MindMapNode parent) {
		String id;
		do {
			// Ids are ID_ plus a number in [0, Integer.MAX_VALUE). They are redrawn while
			// findNodeById finds a clash, and each draw walks the whole tree.
			id = "ID_" + new Random().nextInt(Integer.MAX_VALUE);
		} while (findNodeById(id) != null);
		// CREATED and MODIFIED get the same millisecond timestamp as a decimal string.
		String now = String.valueOf(System.currentTimeMillis());
		Element element = document.createElement("node");
		element.setAttribute("CREATED", now);
		element.setAttribute("ID", id);
		element.setAttribute("MODIFIED", now);
		element.setAttribute("TEXT", "");
		MindMapNode node = new MindMapNode(this, element, parent);
		node.setFolded(true);
		return node;
	}

	/**
	 * Keeps the colours used in the map, each once, in the order first seen.
	 */
	public void addKeyword(String keyword) {
		keywords.add(keyword);
	}

	public Set<String> getKeywords() {
		return keywords;
	}
}
