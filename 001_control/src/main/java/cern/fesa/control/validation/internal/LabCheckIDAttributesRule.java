/*
 * Reports repeated identifiers. In a design document it compares the id attributes of the
 * attributed child elements found under the nodes from getAllNodes. In an instantiation document
 * it compares the ID attributes of device elements. A list of values already seen is kept, so the
 * first holder of a value is accepted and every later holder is reported. Design duplicates are
 * errors and instance duplicates are warnings; any exception is logged and the issues found up to
 * then are returned.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Checks for duplications of unique ID elements.
 * 
 */
public class LabCheckIDAttributesRule implements ValidationRule {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabCheckIDAttributesRule.class);

	/**
	 * Finds the child elements of the given node that carry attributes
	 */
	private List<Node> getAllDesignNodes(final FesaEntity fesaEntity, Node parentNode) {
		// Returns the direct element children of parentNode that have at least one attribute; for
		// any entity other than a DesignClass the list stays empty.
		List<Node> theNodes = new ArrayList<Node>();
		NodeList nodeList = parentNode.getChildNodes();
		for (int w = 0; w < nodeList.getLength(); w++) {
			// walk through all nodes
			Node currentNode = nodeList.item(w);
			if (fesaEntity instanceof DesignClass) {
				if (currentNode.getNodeType() == Node.ELEMENT_NODE && currentNode.getNodeType() != Node.TEXT_NODE) {
					if (currentNode.hasAttributes()) {
						theNodes.add(currentNode);
						// recursive call
						getAllDesignNodes(fesaEntity, currentNode);
					}
				}
			}
		}
		return theNodes;
	}

	/**
	 * @see cern.fesa.control.validation.internal.ValidationRule#execute(java.io.File, cern.fesa.model.entity.FesaEntity)
	 */
	@Override
	public List<FesaDocumentError> execute(final File file, final FesaEntity fesaEntity) {
		List<FesaDocumentError> issues = new LinkedList<FesaDocumentError>();
		try {
			if (fesaEntity instanceof DesignClass) {
				DesignClass designDocument = (DesignClass) fesaEntity;
				// check <property>/<command> internal id attributes
				List<Node> theNodes = new ArrayList<Node>();
				List<String> theIDs = new ArrayList<String>();
				// document is the normal FESA document
				List<Element> allDeviceDataElements = designDocument.getAllNodes();
				for (Element element : allDeviceDataElements) {
					if (element != null) {
						if (element.hasChildNodes()) {
							NodeList childNodes = element.getChildNodes();
							for (int u = 0; u < childNodes.getLength(); u++) {
								// walk through all dataElement children
								Node parentNode = childNodes.item(u);
								// Each child of each node from getAllNodes is expanded into its
								// attributed element children, so the ids compared sit two levels
								// below those nodes.
								theNodes.addAll(getAllDesignNodes(fesaEntity, parentNode));
							}
						}
					}

				}
				if (theNodes.size() > 0) { // traverse node list of <property><command>
					for (Node n : theNodes) {
						if (n.hasAttributes()) {
							NamedNodeMap attr = n.getAttributes();
							if (attr != null) {
								// Only the lower-case id attribute counts here; elements without
								// it are skipped.
								Node thisNodeIDAttr = attr.getNamedItem("id");
								if (thisNodeIDAttr != null) {
									String idNodeValue = thisNodeIDAttr.getNodeValue();
									// For example, the ids 1, 2, 1 give one error at the third
									// element, and the first holder of 1 is not reported.
									if (!theIDs.contains(idNodeValue)) {
										theIDs.add(idNodeValue);
									} else {
										String message = "Duplicate internal ID found at " + XmlUtils.xPathFromNode(n);
										// A design duplicate is reported at ERROR level, with the
										// element's XPath attached.
										issues.add(new FesaDocumentError(ErrorLevel.ERROR, message, -1, -1, XmlUtils.xPathFromNode(n)));
										LOGGER.error(message);
									}
								}
							}
						}
					}
				}
			}
			if (fesaEntity instanceof InstantiationClass) {
				InstantiationClass instanceDocument = (InstantiationClass) fesaEntity;
				// check <device-instance> ID attributes
				List<String> theIDs = new ArrayList<String>();

				List<Element> deviceElements = instanceDocument.getAllDeviceElements();
				if (deviceElements.size() > 0) {
					for (Element e : deviceElements) {
						if (e.hasAttributes()) {
							NamedNodeMap attr = e.getAttributes();
							if (attr != null) {
								// Device instances use the upper-case ID attribute, unlike the
								// design's id.
								Node thisNodeIDAttr = attr.getNamedItem("ID");
								if (thisNodeIDAttr != null) {
									Node thisNodeNameAttr = attr.getNamedItem("name");
									String name = thisNodeNameAttr.getNodeValue();
									String idNodeValue = thisNodeIDAttr.getNodeValue();
									if (!theIDs.contains(idNodeValue)) {
										theIDs.add(idNodeValue);
									} else {
										String message = "Duplicate device-instance ID found for " + name + " ("
																+ XmlUtils.xPathFromNode(e) + "). This will not work in the FESA database.";
										// An instance duplicate is reported as a WARNING that
										// names the device by its name attribute next to its
										// XPath.
										issues.add(new FesaDocumentError(ErrorLevel.WARNING, message, -1, -1, XmlUtils.xPathFromNode(e)));
										LOGGER.error(message);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			LOGGER.error("Could not apply GSI ID attribute validation rule: " + ex.getMessage());
		}
		return issues;
	}

	/**
	 * @see cern.fesa.control.validation.internal.ValidationRule#fix(java.io.File, cern.fesa.model.entity.FesaEntity)
	 */
	@Override
	public boolean fix(final File file, final FesaEntity fesaEntity) {
		// Duplicates are only reported, never renumbered.
		return false;
	}
}
