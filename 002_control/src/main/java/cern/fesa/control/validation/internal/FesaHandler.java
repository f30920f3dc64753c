package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.xml.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.parsers.DOMParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Collects the parse and schema errors of a document, each with its line, column and the XPath of
 * the element being parsed when it was reported.
 */
public class FesaHandler implements ErrorHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(FesaHandler.class);

	private static final String CURRENT_NODE = "http://apache.org/xml/properties/dom/current-element-node";

	private final FesaDocument fesaDocument;
	private final DOMParser parser;
	private final List<FesaDocumentError> errors = new ArrayList<FesaDocumentError>();

	public FesaHandler(FesaDocument fesaDocument, DOMParser parser) {
		this.fesaDocument = fesaDocument;
		this.parser = parser;
	}

	public List<FesaDocumentError> getErrors() {
		return errors;
	}

	@Override
	public void warning(SAXParseException exception) throws SAXException {
		add(ErrorLevel.WARNING, exception);
	}

	@Override
	public void error(SAXParseException exception) throws SAXException {
		add(ErrorLevel.ERROR, exception);
	}

	@Override
	public void fatalError(SAXParseException exception) throws SAXException {
		add(ErrorLevel.FATAL, exception);
	}

	private void add(ErrorLevel level, SAXParseException exception) {
		LOGGER.debug("{}: {}", fesaDocument.getName(), exception.getMessage());
		String xpath = null;
		try {
			xpath = XmlUtils.xPathFromNode((Node) parser.getProperty(CURRENT_NODE));
		} catch (Exception e) {
			LOGGER.debug("No current node for {}", exception.getMessage());
		}
		errors.add(new FesaDocumentError(level, exception.getMessage(), exception.getLineNumber(), exception.getColumnNumber(), xpath));
	}
}
