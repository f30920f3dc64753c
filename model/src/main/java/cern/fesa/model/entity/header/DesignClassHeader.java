package cern.fesa.model.entity.header;

import cern.fesa.model.exception.FesaException;

import org.w3c.dom.Element;

/**
 * A reference to a design class (a deploy unit's class, or a class relationship). Headers are
 * ordered and equal by name, then version.
 */
public class DesignClassHeader extends Header implements Comparable<DesignClassHeader> {

	public DesignClassHeader(Element headerRoot) throws FesaException {
		super(headerRoot);
	}

	@Override
	public int compareTo(DesignClassHeader other) {
		int result = getName().compareTo(other.getName());
		return result != 0 ? result : getVersion().compareTo(other.getVersion());
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof DesignClassHeader && compareTo((DesignClassHeader) other) == 0;
	}

	@Override
	public int hashCode() {
		return getName().hashCode() * 31 + getVersion().hashCode();
	}
}
