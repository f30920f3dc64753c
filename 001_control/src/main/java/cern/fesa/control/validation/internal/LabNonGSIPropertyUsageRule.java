/*
 * Reports each property element of a design class whose node name is "setting-property", with one
 * finding per element at its XPath. The severity is a warning, raised to an error in the
 * "Production" or "inUse" release environment or when the LabParameters
 * development-like-operational flag is set. Property elements with other node names pass.
 * Exceptions are logged and the findings gathered so far are returned.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.release.ReleaseManager;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * This path checks whether only valid GSI properties are used.
 */
public class LabNonGSIPropertyUsageRule implements ValidationRule {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabNonGSIPropertyUsageRule.class);

	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
		List<FesaDocumentError> issues = new LinkedList<FesaDocumentError>();
		try {
			if (entity instanceof DesignClass) {
				DesignClass design = (DesignClass) entity;

				ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
				String state = releaseManager.getCurrentReleaseEnvironment().getName();

				// The level is fixed before the loop, so every finding from one run has the same
				// severity.
				FesaDocumentError.ErrorLevel level = FesaDocumentError.ErrorLevel.WARNING;

				if (state.equals("Production") || state.equals("inUse")
						|| LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL) {
					level = FesaDocumentError.ErrorLevel.ERROR;
				}

				List<Element> propertyElements = design.getPropertyElements();

				for (Element propertyElement : propertyElements) {

					String propertyName = propertyElement.getAttribute("name");

					// The test is on the element's node name, not its name attribute; the
					// attribute only goes into the message.
					if (propertyElement.getNodeName().equals("setting-property")) {
						// report the violation
						String message = "Operational class designs: non GSI-properties such as " + propertyName
								+ " are not allowed.";
						issues.add(new FesaDocumentError(level, message, -1, -1, XmlUtils
								.xPathFromNode(propertyElement)));
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Could not apply non-GSI property validation rule: " + e.getMessage());
		}
		return issues;
	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity) {
		return false;
	}

}
