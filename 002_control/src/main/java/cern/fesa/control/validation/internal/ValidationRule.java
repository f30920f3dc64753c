package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;

import java.io.File;
import java.util.List;

/**
 * A rule checked on a FESA entity beyond what the schema and the CLX rules check.
 */
public interface ValidationRule {

	/**
	 * @param projectPath the project folder of the document the entity was read from
	 * @return the errors found, empty when none
	 */
	List<FesaDocumentError> execute(File projectPath, FesaEntity entity);

	/**
	 * Fixes the entity in memory where the rule knows how.
	 *
	 * @return true when the entity was changed
	 */
	boolean fix(File projectPath, FesaEntity entity);
}
