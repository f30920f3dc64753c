// Stand-in for the Eclipse workspace API (org.eclipse.core.resources), which no registry serves as a plain library.
package org.eclipse.core.resources;

import java.io.File;
import java.net.URI;

/**
 * A workspace resource backed by a file or folder on disk.
 */
class LocalResource implements IWorkspaceRoot, IProject, IFolder, IFile {

	private final File file;

	LocalResource(File file) {
		this.file = file;
	}

	@Override
	public IProject getProject(String name) {
		return new LocalResource(new File(file, name));
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public IFolder getFolder(String name) {
		return new LocalResource(new File(file, name));
	}

	@Override
	public IFile getFile(String name) {
		return new LocalResource(new File(file, name));
	}

	@Override
	public URI getLocationURI() {
		return file.getAbsoluteFile().toURI();
	}
}
