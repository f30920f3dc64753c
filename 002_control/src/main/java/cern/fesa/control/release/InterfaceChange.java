package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;

import org.w3c.dom.Element;

/**
 * A property was added, removed or had one of its attributes changed.
 */
public class InterfaceChange extends ReleaseProblem {

	public InterfaceChange(FesaDocument document, String message, Element localElement, Element releasedElement) {
		super(document, message, localElement, releasedElement);
	}
}
