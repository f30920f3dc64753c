package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the validation rules given by the Spring context on an entity.
 */
public class JavaValidator {

	private static final Logger LOGGER = LoggerFactory.getLogger(JavaValidator.class);

	private List<ValidationRule> rules = new ArrayList<ValidationRule>();

	public void setRules(List<ValidationRule> rules) {
		this.rules = rules;
	}

	/**
	 * Each rule first fixes the entity when attemptToFix is set, then adds its errors to the list.
	 *
	 * @return true when a rule changed the entity
	 */
	public boolean validate(File projectPath, FesaEntity entity, boolean attemptToFix, List<FesaDocumentError> errors) {
		boolean fixed = false;
		for (ValidationRule rule : rules) {
			LOGGER.debug("Running {}", rule.getClass().getSimpleName());
			if (attemptToFix && rule.fix(projectPath, entity)) {
				fixed = true;
			}
			errors.addAll(rule.execute(projectPath, entity));
		}
		return fixed;
	}
}
