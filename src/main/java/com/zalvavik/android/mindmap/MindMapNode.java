/*
 * Wraps one node element of a parsed mind map DOM and mirrors its attributes in fields. The
 * constructor walks the element's child elements named node and builds the whole subtree
 * recursively, so constructing the root yields the full tree. Text, link, note and rich text are
 * read lazily from the DOM and cached, while the update methods write both the DOM attribute and
 * the matching field and stamp MODIFIED. Tree edits change the children list and the DOM together,
 * keeping both in the same order. Equality and hashing rest on the ID attribute alone.
 */
package com.zalvavik.android.mindmap;

import android.text.Html;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MindMapNode {
	@Expose
	@SerializedName("name")
	private String text;
	private String link;
	private String note;
	private String richText;
	@Expose
	@SerializedName("children")
	private List<MindMapNode> children = new ArrayList<MindMapNode>();
	/**
	 * Points to the node itself for the root, which is how isRoot recognises it.
	 */
	private MindMapNode parent;
	private boolean folded = false;
	@Expose
	private String position = "right";
	@Expose
	private String color = "#000000";
	@Expose
	private String backgroundColor = "#FFFFFF";
	/**
	 * The backing DOM element that every update and lazy getter reads or writes; the no-argument
	 * constructor leaves it null, so those methods need a node built from the DOM.
	 */
	Node xmlNode;
	private String nodeId;
	private MindMapDocument map;

	public MindMapNode() {
	}

	public String getId() {
		return this.nodeId;
	}

	/**
	 * Finds the first richcontent child whose TYPE equals tag and serialises that child's html
	 * element, without an XML declaration, into a string. Returns null when no such child exists,
	 * and wraps any transform failure in a RuntimeException.
	 */
	private String readRichContent(String tag) {
		NodeList children = xmlNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if ("richcontent".equals(children.item(i).getNodeName()) && tag.equals(children.item(i).getAttributes().getNamedItem("TYPE").getNodeValue())) {
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
		      TransformerFactory factory = TransformerFactory.newInstance();
		      Transformer tfrmr = factory.newTransformer();          
		      tfrmr.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes"); 

				  for (int j = 0; j < children.item(i).getChildNodes().getLength(); j++) {
				  	if ("html".equals(children.item(i).getChildNodes().item(j).getNodeName())) {
				      tfrmr.transform(new DOMSource(children.item(i).getChildNodes().item(j)),  new StreamResult(baos));
				      return baos.toString();
				  	}
				  }
			  } catch (Exception ex) {
			  	throw new RuntimeException(ex);
			  }
			}
		}
		return null;
	}

	/**
	 * A missing attribute makes its lookup throw, which is caught so the field keeps its default.
	 * A colour goes to addKeyword only when its attribute is present, because the exception skips
	 * that call.
	 */
	public MindMapNode(MindMapDocument map, Node node, MindMapNode parent) {
		this.xmlNode = node;
		this.parent = parent == null ? this : parent;
		this.map = map;
		try {
			this.nodeId = node.getAttributes().getNamedItem("ID").getNodeValue();
		} catch (Exception ex) {
			this.nodeId = null;
		}

		try {
			setPosition(node.getAttributes().getNamedItem("POSITION").getNodeValue());
		} catch (Exception ex) {}

		try {
			setColor(node.getAttributes().getNamedItem("COLOR").getNodeValue());
			map.addKeyword(this.color);
		} catch (Exception ex) {}
		try {
			setBackgroundColor(node.getAttributes().getNamedItem("BACKGROUND_COLOR").getNodeValue());
			map.addKeyword(this.backgroundColor);
		} catch (Exception ex) {}
		NodeList list = node.getChildNodes();

		// Only child elements named node, in any letter case, become children. Other children,
		// such as richcontent, stay in the DOM and are read lazily.
		for (int i = 0; i < list.getLength(); i++) {
			Node item = list.item(i);
			if ("node".equalsIgnoreCase(item.getNodeName())) {
				children.add(new MindMapNode(map, item, this));
			}
		}
	}

	public void setPosition(String position) {
		this.position = position;
	}
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Changes an attribute only if it already exists, and returns false otherwise. MODIFIED is
	 * refreshed only when the element already has one. Any change also unfolds the node.
	 */
	public boolean setAttributeValue(String text, String name) {
		this.folded = false;
		Node nameAttr = this.xmlNode.getAttributes().getNamedItem(name);
		if (nameAttr != null) {
			nameAttr.setNodeValue(text);

			// update modified time
			nameAttr = this.xmlNode.getAttributes().getNamedItem("MODIFIED");
			if (nameAttr != null) {
				nameAttr.setNodeValue(String.valueOf(System.currentTimeMillis()));
			}

			return true;
		} else {
			return false;
		}
	}


	public void updateBackgroundColor(String color) {
		putAttribute(color, "BACKGROUND_COLOR");
		this.backgroundColor = color;
		this.map.addKeyword(color);
	}

	public void updateColor(String color) {
		putAttribute(color, "COLOR");
		this.color = color;
		this.map.addKeyword(color);
	}

	/**
	 * An empty link removes the LINK attribute instead of storing an empty one. It also clears the
	 * cache, so getLink reads the DOM again.
	 */
	public void updateLink(String link) {
		if (link.length() > 0) {
			putAttribute(link, "LINK");
			this.link = link;
		} else {
			removeAttribute("LINK");
			this.link = null;
		}
	}

	public void updatePosition(String position) {
		putAttribute(position, "POSITION");
		this.position = position;
	}

	/**
	 * The cached text changes only when a TEXT attribute already existed, so a node shown by its
	 * rich text gains no plain text here.
	 */
	public void updateText(String text) {
		if (setAttributeValue(text, "TEXT")) {
			this.text = text;
		}
	}

	public void addChild(MindMapNode node) {
		// If we are adding to a folded branch open it for a second
		this.folded = false;

		// The list and the DOM are appended together, so child order matches in both.
		this.getChildren().add(node);
		xmlNode.appendChild(node.xmlNode);
	}

	/**
	 * The list removal matches by ID through equals, and the DOM removal detaches this element
	 * from its DOM parent.
	 */
	public void removeFromParent() {
		getParent().getChildren().remove(this);
		xmlNode.getParentNode().removeChild(xmlNode);
	}

	public void removeAttribute(String name) {
		((Element) this.xmlNode).removeAttribute(name);
	}

	public String getBackgroundColor() {
		return this.backgroundColor;
	}

	public List<MindMapNode> getChildren() {
		return children;
	}

	/**
	 * Two nodes are equal when their ID attributes match, and nodes that both lack an ID also
	 * count as equal; hashCode follows the same rule.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (MindMapNode.class != obj.getClass()) {
			return false;
		}
		MindMapNode other = (MindMapNode) obj;
		if (this.nodeId == null) {
			if (other.nodeId != null) {
				return false;
			}
		} else if (!nodeId.equals(other.nodeId)) {
			return false;
		}

		return true;
	}

	public String getColor() {
		return color;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((nodeId == null) ? 0 : nodeId.hashCode());
		return result;
	}

	/**
	 * Reads LINK from the DOM on first use and caches it. A missing attribute leaves the cache
	 * null, so the lookup repeats on the next call.
	 */
	public String getLink() {
		if (this.link != null) {
			return this.link;
		} else {
			try {
				this.link = this.xmlNode.getAttributes().getNamedItem("LINK").getNodeValue();
			} catch (Exception ex) {
				this.link = null;
			}
		}

		return this.link;
	}

	/**
	 * A null result is not cached, so a node without a note rescans its children on every call.
	 */
	public String getNote() {
		if (this.note != null) {
			return this.note;
		} else {
			this.note = this.readRichContent("NOTE");
		}
		return this.note;
	}

	public MindMapNode getParent() {
		return parent;
	}

	public String getPosition() {
		return position;
	}

	public String getRichText() {
		if (this.richText != null) {
			return this.richText;
		} else {
			this.richText = this.readRichContent("NODE");
		}
		return this.richText;
	}

	/**
	 * Turns the rich HTML into plain text and keeps its first line with an ellipsis; for example,
	 * HTML rendering as Title, a blank line, then Body yields Title...
	 */
	public String getSummary() {
		return Html.fromHtml(this.getRichText()).toString().trim().split("[\\r\\n]+")[0].trim() + "...";
	}

	public String getText() {
		if (this.text != null) {
			return this.text;
		} else {
			try {
				this.text = this.xmlNode.getAttributes().getNamedItem("TEXT").getNodeValue();
			} catch (Exception ex) {
				this.text = null;
			}
		}

		return this.text;
	}

	/**
	 * Falls back to the rich-text summary when the node has no TEXT attribute.
	 */
	public String getDisplayText() {
		return this.getText() != null ? this.getText() : this.getSummary();
	}


	public boolean hasChildren() {
		return !children.isEmpty();
	}

	public boolean isFolded() {
		return folded;
	}

	/**
	 * True when the parent field points back to this node, as the constructor arranges for a null
	 * parent.
	 */
	public boolean isRoot() {
		return equals(getParent());
	}

	public boolean hasText() {
		return this.xmlNode.getAttributes().getNamedItem("TEXT") != null;
	}


	/**
	 * Moves this node to index newPosition among its siblings, in both the list and the DOM. With
	 * siblings A, B, C, moving A to 1 gives B, A, C and inserts A's element before C's. Moving A
	 * to 2 gives B, C, A and, with no next sibling, appends A's element last. newPosition must run
	 * from 0 to the sibling count minus one, or the list insert throws.
	 */
	public void moveTo(int newPosition) {
		List<MindMapNode> siblings = this.getParent().getChildren();
		Node n = this.xmlNode.getParentNode();
		siblings.remove(this);
		siblings.add(newPosition, this);
		// The node goes before its new next sibling, or last when it has none.
		n.insertBefore(xmlNode, newPosition + 1 < siblings.size() ? siblings.get(newPosition + 1).xmlNode : null);
	}

	/**
	 * Unlike setAttributeValue, this creates the attribute when it is absent and always sets
	 * MODIFIED to the current time in milliseconds. The casts need xmlNode to be an Element.
	 */
	public void putAttribute(String text, String name) {
		this.folded = false;
		((Element) this.xmlNode).setAttribute(name, text);

		// update modified time
		((Element) this.xmlNode).setAttribute("MODIFIED", String.valueOf(System.currentTimeMillis()));
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setFolded(boolean folded) {
		this.folded = folded;
	}



	public void setColor(String color) {
		this.color = color;
	}

	public void setLink(String link) {
		this.link = link;
	}
}
