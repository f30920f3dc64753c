package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

import org.w3c.dom.Element;

/**
 * A custom type (constant, enum, struct...) was added, removed or changed.
 */
public class CustomTypeChange extends ReleaseProblem {

	public CustomTypeChange(FesaDocument document, String message, Element localElement, Element releasedElement) {
		super(document, message, localElement, releasedElement);
	}
}
