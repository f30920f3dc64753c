/*
 * Maps a parsed document to its entity class by the root element's tag name, so each of the three
 * known roots gets its own subclass and any other root is rejected.
 */
package cern.fesa.model.entity;

import cern.fesa.model.exception.FesaXmlException;

import org.w3c.dom.Document;

/**
 * Creates the entity matching a document's root element.
 */
public class FesaEntityFactory {

	private FesaEntityFactory() {
	}

	public static FesaEntity newFesaEntity(Document document) throws FesaXmlException {
		// Compared as written, so a root name carrying a namespace prefix matches no case.
		String root = document.getDocumentElement().getNodeName();
		switch (root) {
		case "equipment-model":
			return new DesignClass(document);
		case "deploy-unit":
			return new DeployUnit(document);
		case "instantiation-unit":
			return new InstantiationClass(document);
		default:
			throw new FesaXmlException("Unknown FESA document root element: " + root, document.getDocumentElement());
		}
	}
}
