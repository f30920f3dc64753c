package cern.fesa.control.release;

import org.w3c.dom.Element;

/**
 * A value-item of a property was added, removed, renamed or had its type changed.
 */
public class PropertyValueItemChange extends ReleaseProblem {

	public PropertyValueItemChange(String message, Element localElement, Element releasedElement) {
		super(null, message, localElement, releasedElement);
	}
}
