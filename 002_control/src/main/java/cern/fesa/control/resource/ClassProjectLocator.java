package cern.fesa.control.resource;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;

/**
 * Finds the design of a class: in the workspace at {@code <workspace>/<Class>/src/<Class>.design}
 * when it has the wanted version, or released at
 * {@code <class release location>/<Class>/<version>/<Class>.design}, beside the released views.
 */
public class ClassProjectLocator {

	private static final String DESIGN_EXTENSION = ".design";

	/**
	 * The local class first, then the released one; null when neither exists.
	 */
	public static FesaDocument getClass(File workspace, String className, Version version) throws FesaException {
		FesaDocument document = getLocalClass(workspace, className, version);
		return document != null ? document : getReleasedClass(className, version);
	}

	public static FesaDocument getLocalClass(File workspace, String className, Version version) throws FesaException {
		return getLocalDocument(workspace, className, DESIGN_EXTENSION, version);
	}

	/**
	 * {@code <workspace>/<name>/src/<name><extension>} when it exists with that version, else null.
	 */
	static FesaDocument getLocalDocument(File workspace, String name, String extension, Version version) throws FesaException {
		FesaDocument document = new FesaDocument(workspace, name + File.separator + "src" + File.separator + name + extension);
		if (document.exists() && version.equals(document.read().getVersion())) {
			return document;
		}
		return null;
	}

	public static FesaDocument getReleasedClass(String className, Version version) {
		File releaseLocation = ServiceLocator.getService(ReleaseManager.class).getClassReleaseLocation();
		FesaDocument document = new FesaDocument(new File(releaseLocation, className + File.separator + version), className + DESIGN_EXTENSION);
		return document.exists() ? document : null;
	}
}
