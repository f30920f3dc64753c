package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

import org.w3c.dom.Element;

/**
 * A difference found between a released design and its working copy.
 */
public abstract class ReleaseProblem {

	protected final FesaDocument document;
	protected final String message;
	protected final Element localElement;
	protected final Element releasedElement;

	protected ReleaseProblem(FesaDocument document, String message, Element localElement, Element releasedElement) {
		this.document = document;
		this.message = message;
		this.localElement = localElement;
		this.releasedElement = releasedElement;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return message;
	}
}
