package cern.fesa.control.resource;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.io.File;

/**
 * Finds a deploy unit in the workspace at {@code <workspace>/<DU>/src/<DU>.deploy}.
 */
public class DeployUnitProjectLocator {

	/**
	 * Null when the deploy unit is missing or has another version.
	 */
	public static FesaDocument getLocalDeployUnit(File workspace, String deployUnitName, Version version) throws FesaException {
		return ClassProjectLocator.getLocalDocument(workspace, deployUnitName, ".deploy", version);
	}
}
