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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * FESA Control Room Class rule for the design class. The operational classes must have: CUSTOM_TYPE DEVICE_POWER
 * <p/>
 * Example: <code>
 <CUSTOM_TYPE name="DEVICE_POWER">
 <ITEM constant="0" name="Off" symbol="OFF"/>
 <ITEM constant="1" name="On" symbol="ON"/>
 </CUSTOM_TYPE>
 </code>
 * <p/>
 * If the project is in production state, this is an error, otherwise a warning.
 */
public class LabDevicePowerCheckRule implements ValidationRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(LabDevicePowerCheckRule.class);

    /**
     * Applies only to design classes. A custom type DEVICE_POWER must exist and have items with
     * the symbols ON and OFF.
     */
    @Override
    public List<FesaDocumentError> execute(final File projectPath, final FesaEntity entity) {
        final List<FesaDocumentError> issues = new LinkedList<>();
        try {
            if (entity instanceof DesignClass) {
                final DesignClass design = (DesignClass) entity;
                final ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
                final String state = releaseManager.getCurrentReleaseEnvironment().getName();

                // The level is ERROR in the "Production" and "inUse" environments, or when
                // development is validated like operational; otherwise it is WARNING.
                FesaDocumentError.ErrorLevel level = FesaDocumentError.ErrorLevel.WARNING;
                if (state.equals("Production") || state.equals("inUse")
                        || LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL) {
                    level = FesaDocumentError.ErrorLevel.ERROR;
                }

                final List<String> customTypeElementNames = new ArrayList<>();
                final List<Element> customTypeElements = design.getCustomTypeElements();
                for (final Element customTypeElement : customTypeElements) {

                    final String customTypeElementName = customTypeElement.getAttribute("name");
                    customTypeElementNames.add(customTypeElementName);

                    if (customTypeElementName.equals("DEVICE_POWER")) {

                        // A DEVICE_POWER with no child nodes keeps a count of 0 and gets the item
                        // error.
                        int nameChecks = 0;
                        final List<String> symbolNames = new ArrayList<>();
                        if (customTypeElement.hasChildNodes()) {
                            final NodeList nodes = customTypeElement.getChildNodes();

                            for (int i = 0; i < nodes.getLength(); i++) {
                                final Node node = nodes.item(i);
                                if (node instanceof Element) {
                                    if (node.hasAttributes()) {
                                        final NamedNodeMap attributes = node.getAttributes();
                                        // An item without symbol matches neither ON nor OFF.
                                        final Node symbolAttribute = attributes.getNamedItem("symbol");
                                        if (symbolAttribute != null && (symbolAttribute.getNodeValue().equals("ON")
                                                || symbolAttribute.getNodeValue().equals("OFF"))) {
                                            nameChecks++;
                                            symbolNames.add(symbolAttribute.getNodeValue());
                                        }
                                    }
                                }
                            }
                        }

                        // Matches are counted, and both ON and OFF must be among them. Items beyond
                        // ON and OFF are allowed, so ON, OFF and one more item give 2 and pass.
                        if (nameChecks < 2 || !symbolNames.containsAll(List.of("ON", "OFF"))) {
                            final String message = "Operational class designs: the custom type DEVICE_POWER "
                                    + "must have items named ON and OFF at least.";
                            issues.add(new FesaDocumentError(level, message, -1, -1, XmlUtils
                                    .xPathFromNode(customTypeElement)));
                        }
                    }
                }

                // This issue concerns the whole design, so it carries no XPath.
                if (!customTypeElementNames.contains("DEVICE_POWER")) {
                    final String message = "Operational class designs: the custom type DEVICE_POWER must exist "
                            + "in the design.";
                    issues.add(new FesaDocumentError(level, message, -1, -1, null));
                }
            }
        } catch (final Exception e) {
            LOGGER.error("Could not apply GSI device status item validation rule: " + e.getMessage());
        }
        return issues;
    }

    @Override
    public boolean fix(final File projectPath, final FesaEntity entity) {
        // No fix possible..
        return false;
    }
}
