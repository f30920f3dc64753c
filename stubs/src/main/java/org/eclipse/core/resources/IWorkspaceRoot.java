// Stand-in for the Eclipse workspace API (org.eclipse.core.resources), which no registry serves as a plain library.
package org.eclipse.core.resources;

public interface IWorkspaceRoot {

	/**
	 * The project of that name, a folder of the workspace folder (it need not exist).
	 */
	IProject getProject(String name);
}
