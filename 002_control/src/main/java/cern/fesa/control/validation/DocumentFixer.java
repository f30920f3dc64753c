package cern.fesa.control.validation;

import cern.fesa.control.release.ReleaseManager;
import cern.fesa.control.version.VersionManager;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fixes a document before it is validated and built. The core has no fix of its own: it runs the
 * lab-specific fixes of a subclass and writes the document back when they changed it.
 */
public class DocumentFixer {

	private static final Logger LOGGER = LoggerFactory.getLogger(DocumentFixer.class);

	protected VersionManager versionManager;

	protected ReleaseManager releaseManager;

	/**
	 * The outcome of a fix: ok, or the error that stopped it.
	 */
	public static class FixResult {
		public FesaDocumentError error;

		public boolean isOk() {
			return error == null;
		}
	}

	public void setVersionManager(VersionManager versionManager) {
		this.versionManager = versionManager;
	}

	public void setReleaseManager(ReleaseManager releaseManager) {
		this.releaseManager = releaseManager;
	}

	public FixResult fix(FesaDocument fesaDocument) {
		FixResult result = new FixResult();
		try {
			FesaEntity entity = fesaDocument.read();
			if (fixLabSpecific(entity)) {
				LOGGER.info("{} fixed", fesaDocument.getName());
				fesaDocument.write(entity);
			}
		} catch (FesaException e) {
			result.error = new FesaDocumentError(FesaDocumentError.ErrorLevel.FATAL, "Could not fix " + fesaDocument.getName() + ": " + e.getMessage(), -1, -1, null);
		}
		return result;
	}

	/**
	 * Lab-specific fixes; none in the core.
	 *
	 * @return true when the entity was changed
	 */
	protected boolean fixLabSpecific(FesaEntity fesaEntity) throws FesaException {
		return false;
	}
}
