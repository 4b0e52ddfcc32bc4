package com.cyrerix.SugarDrone.Utils;

import com.cyrerix.SugarDrone.SocratesApp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A node of an API response. Built from the response bytes it is the document node, so paths
 * start with the root element ("./ResponseJob/Job"). A response that is missing or not XML gives
 * an empty node: its queries find nothing.
 */
public class XMLNode {
	// API dates are xs:dateTime; a fraction or zone after the seconds is ignored.
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	private Node node;

	public XMLNode(byte[] data) {
		this(data == null ? null : new ByteArrayInputStream(data));
	}

	public XMLNode(InputStream is) {
		if (is != null) {
			try {
				node = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
			} catch (Exception e) {
				SocratesApp.log(e.toString());
			}
		}
	}

	private XMLNode(Node node) {
		this.node = node;
	}

	/**
	 * The first node the path selects, or null.
	 */
	public XMLNode nodeForXpath(String xpath) {
		List<XMLNode> nodes = nodesForXpath(xpath);
		return nodes.size() > 0 ? nodes.get(0) : null;
	}

	/**
	 * The nodes the path selects, in document order; never null. A path is XPath's child axis
	 * only: steps joined by "/", each an element name, "*" (any element) or "." (this node).
	 */
	public List<XMLNode> nodesForXpath(String xpath) {
		List<Node> current = new ArrayList<Node>();
		if (node != null) {
			current.add(node);
		}
		for (String step : xpath.split("/")) {
			if (step.equals(".")) {
				continue;
			}
			List<Node> next = new ArrayList<Node>();
			for (Node parent : current) {
				for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child.getNodeType() == Node.ELEMENT_NODE && (step.equals("*") || step.equals(child.getNodeName()))) {
						next.add(child);
					}
				}
			}
			current = next;
		}
		List<XMLNode> result = new ArrayList<XMLNode>();
		for (Node found : current) {
			result.add(new XMLNode(found));
		}
		return result;
	}

	public String getElementName() {
		return node.getNodeName();
	}

	/**
	 * All the text inside the element, CDATA included.
	 */
	public String getElementStringValue() {
		return node.getTextContent();
	}

	/**
	 * 0 when the text is not a whole number.
	 */
	public int getElementIntegerValue() {
		try {
			return Integer.parseInt(getElementStringValue().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 0 when the text is not a number.
	 */
	public double getElementDoubleValue() {
		try {
			return Double.parseDouble(getElementStringValue().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * True only for "true", in any letter case.
	 */
	public boolean getElementBooleanValue() {
		return Boolean.parseBoolean(getElementStringValue().trim());
	}

	/**
	 * Null when the text is not a date.
	 */
	public Date getElementDateValue() {
		try {
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(getElementStringValue().trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * "" when the element has no such attribute.
	 */
	public String getAttributeStringValue(String name) {
		return ((Element) node).getAttribute(name);
	}
}
