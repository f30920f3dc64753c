// Stand-in for the Eclipse workspace API (org.eclipse.core.resources), which no registry serves as a plain library.
package org.eclipse.core.resources;

import java.io.File;

/**
 * The workspace is the folder named by the system property "workspace.location".
 */
public class ResourcesPlugin {

	public static final String WORKSPACE_LOCATION = "workspace.location";

	private ResourcesPlugin() {
	}

	/**
	 * @throws IllegalStateException when the system property "workspace.location" is not set
	 */
	public static IWorkspace getWorkspace() {
		String location = System.getProperty(WORKSPACE_LOCATION);
		if (location == null) {
			throw new IllegalStateException("workspace is closed (system property " + WORKSPACE_LOCATION + " is not set).");
		}
		final LocalResource root = new LocalResource(new File(location));
		return () -> root;
	}
}
