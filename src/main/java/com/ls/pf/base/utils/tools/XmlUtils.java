/*
 * Static DOM helpers for parsing a file, creating documents, XPath lookups, direct child search,
 * appending child elements and attribute access. XPath results are copied into a mutable NodeList
 * that also satisfies the DOM NodeList interface, so callers can add or remove entries.
 */
package com.ls.pf.base.utils.tools;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM工具
 */
public class XmlUtils {

	/**
	 * 可增删的节点列表
	 */
	public static class NodeList extends ArrayList<Node> implements org.w3c.dom.NodeList {
		private static final long serialVersionUID = 1L;

		public Node item(int index) {
			// Out-of-range indexes return null, as the DOM NodeList contract expects, instead of
			// throwing.
			return index >= 0 && index < size() ? get(index) : null;
		}

		public int getLength() {
			return size();
		}
	}

	public static Document parse(String path) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
	}

	public static Document newDocument() throws ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	public static NodeList newNodeList() {
		return new NodeList();
	}

	public static NodeList getNodeListbyXPath(Document doc, String xpath) throws XPathExpressionException {
		// The expression is compiled anew on each call, and the node set is copied item by item,
		// so later edits to the returned list leave the evaluated result alone.
		org.w3c.dom.NodeList found = (org.w3c.dom.NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc,
				XPathConstants.NODESET);
		NodeList list = new NodeList();
		for (int i = 0; i < found.getLength(); i++) {
			list.add(found.item(i));
		}
		return list;
	}

	public static Node getNodebyXPath(Document doc, String xpath) throws XPathExpressionException {
		// Returns the first matching node in document order, or null when none matches.
		return (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODE);
	}

	public static Node getChildByName(Node parent, String name) {
		// Only direct children are checked, and text or comment nodes are skipped; the first
		// element with exactly this name wins.
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
				return child;
			}
		}
		return null;
	}

	/** 追加一个子元素；空名(路径以/开头)即节点本身 */
	public static Node createChildNode(Node parent, String name) {
		// An empty name, as produced by a path starting with /, returns the parent itself instead
		// of creating an element.
		if (name.length() == 0) {
			return parent;
		}
		// A Document has no owner document, so it serves as its own element factory when it is the
		// parent.
		Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		return parent.appendChild(doc.createElement(name));
	}

	public static String getAttribute(Node node, String name) {
		Element element = (Element) node;
		// Returns null for a missing attribute, whereas Element.getAttribute would give an empty
		// string, so absent and empty can be told apart.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	public static void setAttribute(Node node, String name, String value) {
		((Element) node).setAttribute(name, value);
	}

	public static void removeAttribute(Node node, String name) {
		((Element) node).removeAttribute(name);
	}
}
