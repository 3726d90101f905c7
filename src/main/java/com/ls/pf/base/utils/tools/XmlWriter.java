/*
 * Writes XML to a file through a character writer opened in the constructor. startDocument writes
 * the declaration by hand because writeNode tells the transformer to omit its own. The call order
 * is therefore constructor, startDocument, writeNode, then close, which flushes and releases the
 * file.
 */
package com.ls.pf.base.utils.tools;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * 将DOM写入文件
 */
public class XmlWriter {

	private Writer writer;

	public XmlWriter(String path, String encoding) throws IOException {
		// Opening the stream replaces any existing file at the path; this encoding should match
		// the one later named in startDocument.
		writer = new OutputStreamWriter(new FileOutputStream(path), encoding);
	}

	public void startDocument(String encoding, boolean standalone) throws IOException {
		writer.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"" + (standalone ? " standalone=\"yes\"" : "")
				+ "?>\n");
	}

	/** 缩进写出整个节点 */
	public void writeNode(Node node) throws IOException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.transform(new DOMSource(node), new StreamResult(writer));
		} catch (Exception e) {
			// Transformer failures are wrapped so callers handle a single IOException type.
			throw new IOException(e.getMessage(), e);
		}
	}

	public void close() throws IOException {
		writer.close();
	}
}
