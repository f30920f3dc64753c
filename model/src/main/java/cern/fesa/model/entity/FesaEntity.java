package cern.fesa.model.entity;

import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The content of a FESA document. Every kind keeps its name and versions as text of the children
 * of the root's "information" element; each kind names the child holding its name and version.
 */
public abstract class FesaEntity {

	private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

	protected final Document document;
	private final String nameElement;
	private final String versionElement;

	protected FesaEntity(Document document, String nameElement, String versionElement) {
		this.document = document;
		this.nameElement = nameElement;
		this.versionElement = versionElement;
	}

	public Document getXmlDocument() {
		return document;
	}

	public String getName() {
		return getInformation(nameElement);
	}

	public Version getVersion() throws FesaException {
		return new Version(getInformation(versionElement));
	}

	public Version getFesaVersion() throws FesaException {
		return new Version(getInformation("fesa-version"));
	}

	/**
	 * The root's xsi:noNamespaceSchemaLocation, resolved against the document's location (or the
	 * working directory for a document read from a string).
	 */
	public File getSchema() throws FesaException {
		String location = document.getDocumentElement().getAttributeNS(XSI_NAMESPACE, "noNamespaceSchemaLocation");
		String base = document.getDocumentURI();
		if (base == null) {
			return new File(location);
		}
		try {
			return new File(new URI(base).resolve(location));
		} catch (Exception e) {
			throw new FesaException("Could not resolve schema " + location + " against " + base, e);
		}
	}

	/**
	 * The nodes an XPath selects, evaluated from the document node.
	 */
	public List<Node> getNodes(String xpath) throws FesaException {
		return select(document, xpath);
	}

	public List<Element> getElements(String xpath) throws FesaException {
		return getElements(document, xpath);
	}

	/**
	 * The elements an XPath selects from the given context node.
	 */
	public List<Element> getElements(Node context, String xpath) throws FesaException {
		List<Element> elements = new ArrayList<Element>();
		for (Node node : select(context, xpath)) {
			if (node instanceof Element) {
				elements.add((Element) node);
			}
		}
		return elements;
	}

	/**
	 * The first element an XPath selects from the given element, null when there is none or the
	 * element itself is null (a missing element's neighbours are missing too).
	 */
	public Element getSingleElement(Element context, String xpath) throws FesaException {
		if (context == null) {
			return null;
		}
		List<Element> elements = getElements(context, xpath);
		return elements.isEmpty() ? null : elements.get(0);
	}

	/**
	 * The "name" attributes of the elements an XPath selects, in document order.
	 */
	protected List<String> getNames(String xpath) throws FesaException {
		List<String> names = new ArrayList<String>();
		for (Element element : getElements(xpath)) {
			names.add(element.getAttribute("name"));
		}
		return names;
	}

	/**
	 * The class headers (elements with "name" and "version" attributes) an XPath selects.
	 */
	protected List<DesignClassHeader> getHeaders(String xpath) throws FesaException {
		List<DesignClassHeader> headers = new ArrayList<DesignClassHeader>();
		for (Element element : getElements(xpath)) {
			headers.add(new DesignClassHeader(element));
		}
		return headers;
	}

	/**
	 * The first element of the list whose "name" attribute is the given name.
	 */
	protected Element getByName(List<Element> elements, String name, String kind) throws FesaException {
		for (Element element : elements) {
			if (element.getAttribute("name").equals(name)) {
				return element;
			}
		}
		throw new FesaException(kind + " '" + name + "' not found in " + getName());
	}

	/**
	 * The text of the named child of the root's "information" element, null when absent.
	 */
	protected String getInformation(String childName) {
		for (Element information : XmlUtils.getChildElements(document.getDocumentElement(), "information")) {
			for (Element child : XmlUtils.getChildElements(information, childName)) {
				return child.getTextContent().trim();
			}
		}
		return null;
	}

	private static List<Node> select(Node context, String xpath) throws FesaException {
		try {
			NodeList nodeList = XPathAPI.selectNodeList(context, xpath);
			List<Node> nodes = new ArrayList<Node>(nodeList.getLength());
			for (int i = 0; i < nodeList.getLength(); i++) {
				nodes.add(nodeList.item(i));
			}
			return nodes;
		} catch (TransformerException e) {
			throw new FesaException("Invalid XPath " + xpath + ": " + e.getMessage(), e);
		}
	}
}
