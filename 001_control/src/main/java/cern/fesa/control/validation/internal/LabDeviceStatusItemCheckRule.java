/*
 * Validates a design class for a custom type named DEVICE_STATUS. Each custom-type element is
 * scanned, and a DEVICE_STATUS whose count of element children is not four produces a finding at
 * its XPath. A separate finding without a location is added when no custom type has that name. The
 * severity is chosen once from the current release environment before the scan, and both findings
 * use it. Exceptions are logged and the findings gathered so far are returned; fix changes nothing
 * and returns false.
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
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This path checks whether the custom type DEVICE_STATUS exists and has
 * exactly four items.
 */
public class LabDeviceStatusItemCheckRule implements ValidationRule {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabDeviceStatusItemCheckRule.class);

	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
		// Entities that are not design classes get this list back empty.
		List<FesaDocumentError> issues = new LinkedList<FesaDocumentError>();
		try {
			if (entity instanceof DesignClass) {
				DesignClass design = (DesignClass) entity;

				ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
				String state = releaseManager.getCurrentReleaseEnvironment().getName();

				// Starts as a warning and becomes an error in the "Production" or "inUse"
				// environment, or when the LabParameters development-like-operational flag is set.
				FesaDocumentError.ErrorLevel level = FesaDocumentError.ErrorLevel.WARNING;

				if (state.equals("Production") || state.equals("inUse")
						|| LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL) {
					level = FesaDocumentError.ErrorLevel.ERROR;
				}

				// Every custom-type name is collected so the existence check after the loop runs
				// once rather than per element.
				List<String> customTypeElementNames = new ArrayList<String>();

				List<Element> customTypeElements = design.getCustomTypeElements();

				for (Element customTypeElement : customTypeElements) {

					String customTypeElementName = customTypeElement.getAttribute("name");

					customTypeElementNames.add(customTypeElementName);

					if (customTypeElementName.equals("DEVICE_STATUS")) {

						// A DEVICE_STATUS with no child nodes keeps a count of 0 and gets the
						// item-count finding.
						int nofItems = 0;
						if (customTypeElement.hasChildNodes()) {
							NodeList nl = customTypeElement.getChildNodes();

							// Only Element children are counted, so whitespace text and comments
							// between items are ignored; for example, four item elements separated
							// by line breaks give nine child nodes but a count of 4.
							for (int i = 0; i < nl.getLength(); i++) {
								Node n = nl.item(i);
								if (n instanceof Element) {
									nofItems++;
								}
							}
						}

						if (nofItems != 4) {
							// report the violation
							String message = "Operational class designs: the DEVICE_STATUS may not have more than four items.";
							issues.add(new FesaDocumentError(level, message, -1, -1, XmlUtils
									.xPathFromNode(customTypeElement)));
						}
					}
				}

				if (!customTypeElementNames.contains("DEVICE_STATUS")) {
					// report the violation
					String message = "Operational class designs: the custom type DEVICE_STATUS must exist in the design.";
					// The finding carries no XPath because there is no element to point to.
					issues.add(new FesaDocumentError(level, message, -1, -1, null));
				}

			}
		} catch (Exception e) {
			LOGGER.error("Could not apply GSI device status item validation rule: " + e.getMessage());
		}
		return issues;
	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity) {
		return false;
	}

}
