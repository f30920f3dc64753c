/*
 * Parses FESA XML into namespace-aware DOM documents, walks element children, builds absolute
 * XPaths that point back at a node, and writes nodes out as indented text. Each failure in parsing
 * or writing is wrapped in a FesaException with the underlying message appended.
 */
package cern.fesa.model.xml;

import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * DOM helpers shared by the model and the control code.
 */
public class XmlUtils {

	private XmlUtils() {
	}

	public static Document buildDocument(File file) throws FesaException {
		try {
			return newFactory().newDocumentBuilder().parse(file);
		} catch (Exception e) {
			throw new FesaException("Could not parse " + file + ": " + e.getMessage(), e);
		}
	}

	public static Document buildDocument(String xml) throws FesaException {
		try {
			return newFactory().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new FesaException("Could not parse XML: " + e.getMessage(), e);
		}
	}

	private static DocumentBuilderFactory newFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets getAttributeNS match the xsi attribute that
		// FesaEntity.getSchema reads. A new factory is made for each parse.
		factory.setNamespaceAware(true);
		return factory;
	}

	/**
	 * The child elements of the given element with the given tag name.
	 */
	public static List<Element> getChildElements(Element element, String name) {
		List<Element> children = new ArrayList<Element>();
		for (Node child : getChildNodes(element)) {
			// Only direct children count. getNodeName is the qualified name, so a prefixed tag
			// such as "x:information" does not match "information".
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {
				children.add((Element) child);
			}
		}
		return children;
	}

	/**
	 * All child nodes of the given element, text and comments included.
	 */
	public static List<Node> getChildNodes(Element element) {
		List<Node> children = new ArrayList<Node>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			children.add(nodes.item(i));
		}
		return children;
	}

	/**
	 * An absolute XPath that selects the given node again, e.g. /equipment-model[1]/interface[1]/@name.
	 */
	public static String xPathFromNode(Node node) {
		if (node == null) {
			return null;
		}
		switch (node.getNodeType()) {
		case Node.DOCUMENT_NODE:
			return "/";
		case Node.ATTRIBUTE_NODE:
			Node owner = ((Attr) node).getOwnerElement();
			// An attribute has no parent node in DOM, so its path is taken from the owning
			// element. An attribute without an owner gives just "/@name".
			return (owner == null ? "" : xPathFromNode(owner)) + "/@" + node.getNodeName();
		default:
			Node parent = node.getParentNode();
			// The root element's parent is the document node, which adds nothing, so paths start
			// as "/root[1]" and not "//".
			String parentPath = parent == null || parent.getNodeType() == Node.DOCUMENT_NODE ? "" : xPathFromNode(parent);
			// Text, CDATA and any other node that is neither an element nor a comment becomes a
			// text() step.
			String step = node.getNodeType() == Node.ELEMENT_NODE ? node.getNodeName() : node.getNodeType() == Node.COMMENT_NODE ? "comment()" : "text()";
			int index = 1;
			for (Node sibling = node.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
				// The 1-based position counts earlier siblings of the same node type and name. An
				// element with two preceding "interface" siblings gets the step interface[3]. Text
				// nodes all share the name "#text", so they are counted among themselves.
				if (sibling.getNodeType() == node.getNodeType() && sibling.getNodeName().equals(node.getNodeName())) {
					index++;
				}
			}
			return parentPath + "/" + step + "[" + index + "]";
		}
	}

	public static String nodeToString(Node node) throws FesaException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// A fresh transformer is made on each call. INDENT asks for line breaks, and how much
			// indentation is added is left to the transformer.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new FesaException("Could not write XML: " + e.getMessage(), e);
		}
	}
}
