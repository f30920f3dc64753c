/*
 * Reports each of seven expected properties that a design document lacks: Version, Reset, Init,
 * Status, ModuleStatus, Power and DeviceDescription. execute collects the name attribute and the
 * element tag of every design property. A property counts as missing only when neither its name
 * nor its GSI-specific tag is present. The severity depends on the current release environment, so
 * the ReleaseManager service must be available. Other entities yield an empty list, and fix never
 * changes anything.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Checks if a FESA design contains all the properties typically found in operational FESA software
 * The properties are GSI-specific.
 *
 */
public class LabAllOperationalGSIPropertesRule implements ValidationRule {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabAllOperationalGSIPropertesRule.class);

	/**
	 * @see cern.fesa.control.validation.internal.ValidationRule#execute(java.io.File, cern.fesa.model.entity.FesaEntity)
	 */
	@Override
	public List<FesaDocumentError> execute(final File file, final FesaEntity fesaEntity) {
		List<FesaDocumentError> issues = new LinkedList<FesaDocumentError>();

		try {
			if (fesaEntity instanceof DesignClass) {
				DesignClass designDocument = (DesignClass) fesaEntity;

				ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
				// Environment "Production" or "inUse", or the LabParameters flag being set, raises
				// every report to ERROR; any other environment, such as a development one, gives
				// WARNING.
				String state = releaseManager.getCurrentReleaseEnvironment().getName();
				ErrorLevel level = ErrorLevel.WARNING;
				if (state.equals("Production") || state.equals("inUse") || LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL) {
					level = ErrorLevel.ERROR;
				}


				// names and types are filled in parallel from the same property elements, so a
				// property passes a check either by its name attribute or by its element tag.
				List<String> names = new ArrayList<String>();// design property names
				List<Element> properties = designDocument.getPropertyElements();
				List<String> types = new ArrayList<String>();
				// add valid property names
				for (Element prop : properties) {
					String name = prop.getAttribute("name");
					names.add(name);
					types.add(prop.getNodeName());
				}
				// For example, an element <GSI-Version-Property name="MyVersion"> passes by its
				// tag, and any property named "Version" passes by its name.
				if (!names.contains("Version") && !types.contains("GSI-Version-Property")) { // check for GSI-specific property
					String message = "The property 'Version' is missing in " + designDocument.getName()
											+ ". It is relevant for operational FESA software.";
					// The error carries no line, column or XPath (-1, -1, null) because it
					// concerns an element that is absent.
					issues.add(new FesaDocumentError(level, message, -1, -1, null));
				}
				if (!names.contains("Reset") && !types.contains("GSI-Reset-Property")) { // check for GSI-specific property
					String message = "The property 'Reset' is missing in " + designDocument.getName()
											+ ". It is relevant for operational FESA software.";
					issues.add(new FesaDocumentError(level, message, -1, -1, null));
				}
				if (!names.contains("Init") && !types.contains("GSI-Init-Property")) { // check for GSI-specific property
					String message = "The property 'Init' is missing in " + designDocument.getName()
											+ ". It is relevant for operational FESA software.";
					issues.add(new FesaDocumentError(level, message, -1, -1, null));
				}

				if (!names.contains("Status") && !types.contains("GSI-Status-Property")) { // check for GSI-specific property
					String message = "The property 'Status' is missing in " + designDocument.getName()
											+ ". It is relevant for operational FESA software.";
					issues.add(new FesaDocumentError(level, message, -1, -1, null));
				}

				if (!names.contains("ModuleStatus") && !types.contains("GSI-ModuleStatus-Property")) { // check for GSI-specific property
					String message = "The property 'ModuleStatus' is missing in " + designDocument.getName()
											+ ". It is relevant for operational FESA software.";
					issues.add(new FesaDocumentError(level, message, -1, -1, null));
				}

				if (!names.contains("Power") && !types.contains("GSI-Power-Property")) { // check for GSI-specific property
					String message = "The property 'Power' is missing in " + designDocument.getName()
											+ ". It is relevant for operational FESA software.";
					issues.add(new FesaDocumentError(level, message, -1, -1, null));
				}

				if (!names.contains("DeviceDescription") && !types.contains("GSI-DeviceDescription-Property")) { // check for GSI-specific
																													// property
					String message = "The property 'DeviceDescription' is missing in " + designDocument.getName()
											+ ". It is relevant for operational FESA software.";
					issues.add(new FesaDocumentError(level, message, -1, -1, null));
				}

			}
		} catch (Exception ex) {
			// Any failure, such as the release manager lookup failing, is only logged. The issues
			// collected so far are returned, which is an empty list when the failure happens
			// before the checks.
			LOGGER.error("Could not apply missing GSI-properties rule: " + ex.getMessage());
		}

		return issues;
	}

	/**
	 * @see cern.fesa.control.validation.internal.ValidationRule#fix(java.io.File, cern.fesa.model.entity.FesaEntity)
	 */
	@Override
	public boolean fix(final File file, final FesaEntity fesaEntity) {
		// Missing properties are not added automatically; returning false reports that the
		// document was not changed.
		return false;
	}
}
