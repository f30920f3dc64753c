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
	 * @throws FesaException when the deploy unit is missing or has another version
	 */
	public static FesaDocument getLocalDeployUnit(File workspace, String deployUnitName, Version version) throws FesaException {
		FesaDocument document = ClassProjectLocator.getLocalDocument(workspace, deployUnitName, ".deploy", version);
		if (document == null) {
			throw new FesaException("Unable to find local deploy unit: " + deployUnitName + " " + version);
		}
		return document;
	}
}
