package cern.fesa.model.exception;

import org.w3c.dom.Node;

/**
 * A failure located at a node of a FESA XML document.
 */
public class FesaXmlException extends FesaException {

	private static final long serialVersionUID = 1L;

	private final transient Node errorNode;

	public FesaXmlException(String message, Node errorNode) {
		super(message);
		this.errorNode = errorNode;
	}

	public Node getErrorNode() {
		return errorNode;
	}

	/**
	 * The DOM keeps no positions, so the location is given by the node's XPath; -1 here.
	 */
	public int getLineNumber() {
		return -1;
	}

	public int getColumnNumber() {
		return -1;
	}
}
