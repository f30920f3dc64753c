/*
 * Reports an ERROR for each device element of an instantiation whose name attribute holds a
 * forbidden character or the text "_new"; one name can collect both errors. Other entities get an
 * empty list, and an exception is logged and returns the errors found so far.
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
 * Checks device-instance names for invalid characters and for '_new'.
 */
public class LabDeviceInstanceNameRule implements ValidationRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(LabDeviceInstanceNameRule.class);

    @Override
    public List<FesaDocumentError> execute(final File projectPath, final FesaEntity entity) {
        final List<FesaDocumentError> errors = new LinkedList<>();
        try {
            if (entity instanceof InstantiationClass) {
                // A single-character class: the leading hyphen is a literal, and so is the caret,
                // because it is not first. Example: "DEV-01" contains a hyphen and is reported,
                // while letters, digits and underscores are allowed.
                final String regEx = "[-^%*&$\u20ac\u00a3(){};:#@~?!'|]";
                final Pattern pattern = Pattern.compile(regEx);
                final FesaDocumentError.ErrorLevel level = FesaDocumentError.ErrorLevel.ERROR;

                final List<Element> instanceElems = ((InstantiationClass) entity).getAllDeviceElements();
                for (final Element instanceElement : instanceElems) {
                    final String name = instanceElement.getAttribute("name");

                    // invalid characters in device name
                    final Matcher matcher = pattern.matcher(name);
                    // find looks for one match anywhere in the name, so a single forbidden
                    // character is enough. A missing name attribute reads as the empty string and
                    // passes both checks.
                    final boolean found = matcher.find();
                    if (found) {
                        final String message = "Invalid character in device-instance name + " + name
                                + ". Name must match regular expression pattern " + regEx;
                        errors.add(new FesaDocumentError(level, message, -1, -1, XmlUtils
                                .xPathFromNode(instanceElement)));
                    }

                    // '_new' in device name
                    if (name.contains("_new")) {
                        final String message = "The device-instance name " + name + " contains " + "'_new'.";
                        errors.add(new FesaDocumentError(level, message, -1, -1, XmlUtils
                                .xPathFromNode(instanceElement)));
                    }

                }

                return errors;
            }
        } catch (final Exception e) {
            LOGGER.error("Could not apply device instance name rule: " + e.getMessage());
        }
        return errors;
    }

    @Override
    public boolean fix(final File projectPath, final FesaEntity entity) {
        return false;
    }
}
