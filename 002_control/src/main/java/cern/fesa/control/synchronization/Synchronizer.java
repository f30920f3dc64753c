package cern.fesa.control.synchronization;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.utils.process.ProcessUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Synchronizes a project with its document by running the code generator of one framework
 * version, {@code <framework location>/<version>/bin/codegen}, in the project folder.
 */
public class Synchronizer {

	private static final Logger LOGGER = LoggerFactory.getLogger(Synchronizer.class);

	private static final String CODEGEN = "bin" + File.separator + "codegen";
	private static final String SUBSET_FOLDER = "subset";

	private final Version version;

	public Synchronizer(Version version) {
		this.version = version;
	}

	/**
	 * Generates the Makefile and the code of the document's project.
	 *
	 * @param localCompile build against the classes of the workspace rather than the released ones
	 */
	public void synchronize(FesaDocument fesaDocument, boolean localCompile) throws FesaException {
		run(fesaDocument, localCompile ? "--local " : "");
	}

	/**
	 * Generates the subset documents: {@code <project>/subset} for designs and deploy units,
	 * {@code <fec>/subset} for instances.
	 *
	 * @return the subset folder, or null when no subset was generated
	 */
	public File synchronizeSubsets(FesaDocument fesaDocument) throws FesaException {
		run(fesaDocument, "--subsets ");
		File folder = new File(fesaDocument.isInstantiationClass() ? fesaDocument.getParentFile() : fesaDocument.getProjectPath(), SUBSET_FOLDER);
		String[] subsets = folder.list();
		return subsets != null && subsets.length > 0 ? folder : null;
	}

	/**
	 * Runs {@code codegen <options><document> <project folder>} in the project folder.
	 */
	private void run(FesaDocument fesaDocument, String options) throws FesaException {
		File codegen = getCodegen();
		File project = fesaDocument.getProjectPath();
		LOGGER.debug("Synchronizing {} with {}", fesaDocument.getName(), codegen);
		try {
			ProcessUtils.launchProcess(codegen.getAbsolutePath() + " " + options + fesaDocument.getAbsolutePath() + " " + project.getAbsolutePath(), project);
		} catch (IOException | InterruptedException e) {
			throw new FesaException("Could not synchronize " + fesaDocument.getName() + ": " + e.getMessage(), e);
		}
	}

	private File getCodegen() throws FesaException {
		for (File location : ServiceLocator.getService(ResourceLocator.class).getAllFrameworkLocations()) {
			File codegen = new File(new File(location, version.toString()), CODEGEN);
			if (codegen.exists()) {
				return codegen;
			}
		}
		throw new FesaException("No code generator for FESA version " + version);
	}
}
