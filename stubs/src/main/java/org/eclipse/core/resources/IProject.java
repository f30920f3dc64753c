// Stand-in for the Eclipse workspace API (org.eclipse.core.resources), which no registry serves as a plain library.
package org.eclipse.core.resources;

public interface IProject {

	String getName();

	IFolder getFolder(String name);
}
