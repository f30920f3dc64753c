package cern.fesa.model.entity.header;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import org.w3c.dom.Element;

/**
 * A reference to another FESA document, written as an element with the attributes "name" and
 * "version", e.g. {@code <class name="MyClass" version="1.0.0"/>}.
 */
public class Header {

	private final Element headerRoot;
	private final String name;
	private final Version version;

	public Header(Element headerRoot) throws FesaException {
		this.headerRoot = headerRoot;
		this.name = headerRoot.getAttribute("name");
		this.version = new Version(headerRoot.getAttribute("version"));
	}

	public String getName() {
		return name;
	}

	public Version getVersion() {
		return version;
	}

	public Element getHeaderRoot() {
		return headerRoot;
	}

	@Override
	public String toString() {
		return name + " " + version;
	}
}
