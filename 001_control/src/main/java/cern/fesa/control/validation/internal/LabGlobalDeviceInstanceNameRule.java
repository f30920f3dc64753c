/*
 * Checks each global device-instance name of an instantiation entity against naming conventions. A
 * name must have no character from a fixed set, no "_new", a "GD_" prefix, the deploy-unit name, a
 * dot followed by the FEC name, and "_<class>." for at least one of the entity's class names. The
 * checks are independent, so one name can yield several findings, each a warning located by the
 * element's XPath. Exceptions are logged and the findings gathered so far are returned.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * This validation rule checks GSI conformity of global device-instance names.
 */

public class LabGlobalDeviceInstanceNameRule implements ValidationRule {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabGlobalDeviceInstanceNameRule.class);

	@Override
	public List<FesaDocumentError> execute(File projectPath, FesaEntity entity) {
		List<FesaDocumentError> errors = new LinkedList<FesaDocumentError>();
		try {
			if (entity instanceof InstantiationClass) {

				// A character class: find() below reports a name if any one listed character
				// occurs anywhere in it; the leading '-' and the non-leading '^' are literal here.
				String regEx = "[-^%*&$€£(){};:#@~?!'|]";

				Pattern pattern = Pattern.compile(regEx);

				FesaDocumentError.ErrorLevel level = FesaDocumentError.ErrorLevel.WARNING;

				InstantiationClass instance = (InstantiationClass) entity;

				String deployUnitName = instance.getDeployUnitName();
				String FECname = instance.getFecName();
				instance.getServerName();

				List<String> classNames = instance.getClassNames();

				String globalDeviceNamePrefix = "GD_";

				List<Element> globalInstanceElems = instance.getGlobalInstanceElements();
				for (Element globalInstanceElement : globalInstanceElems) {
					String name = globalInstanceElement.getAttribute("name");

					Matcher matcher = pattern.matcher(name);
					boolean found = matcher.find();

					if (found) {
						String message = "Invalid character in global device-instance name + " + name
								+ ". Name must match regular expression pattern " + regEx;
						errors.add(new FesaDocumentError(level, message, -1, -1, XmlUtils
								.xPathFromNode(globalInstanceElement)));
					}

					// Any occurrence counts, not only a suffix, so "GD_new_x" passes but
					// "GD_x_newer" is reported.
					if (name.contains("_new")) {
						String message = "The global device-instance name " + name + " contains '_new'.";
						errors.add(new FesaDocumentError(level, message, -1, -1, XmlUtils
								.xPathFromNode(globalInstanceElement)));
					}
					if (!name.startsWith(globalDeviceNamePrefix)) {
						String message = "The global device-instance name " + name + " should follow the pattern "
								+ globalDeviceNamePrefix + "<deploy-unit-name>.<FECname>" + ".";
						errors.add(new FesaDocumentError(level, message, -1, -1, XmlUtils
								.xPathFromNode(globalInstanceElement)));
					}
					// A plain substring test, so the deploy-unit name may appear anywhere in the
					// name, not only right after the prefix.
					if (!name.contains(deployUnitName)) {
						String message = "The global device-instance name " + name
								+ " should contain the deploy-unit name " + deployUnitName + ".";
						errors.add(new FesaDocumentError(level, message, -1, -1, XmlUtils
								.xPathFromNode(globalInstanceElement)));
					}
					// Requires the FEC name right after a dot; for example, "GD_unit.fec1" passes
					// for FEC name "fec1".
					if (!name.contains("." + FECname)) {
						String message = "The global device-instance name " + name + " should contain the FEC name "
								+ FECname + ".";
						errors.add(new FesaDocumentError(level, message, -1, -1, XmlUtils
								.xPathFromNode(globalInstanceElement)));
					}

					// Counts the class names that do not appear as "_<class>."; the finding is
					// raised only when none matches. For classes [A, B] and name "GD_u_B.fec", the
					// count is 1 of 2, so there is no finding. With an empty class list, count and
					// size are both 0, so the finding is raised.
					int classNameContentCounter = 0;
					for (String classname : classNames) {
						if (!name.contains("_" + classname + ".")) {
							classNameContentCounter++;
						}
					}
					if (classNameContentCounter == classNames.size()) {
						String message = "The global device-instance name " + name + " should contain the class name.";
						errors.add(new FesaDocumentError(level, message, -1, -1, XmlUtils
								.xPathFromNode(globalInstanceElement)));
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Could not apply global device instance name rule: " + e.getMessage());
		}
		return errors;
	}

	@Override
	public boolean fix(File projectPath, FesaEntity entity) {
		return false;
	}

}
