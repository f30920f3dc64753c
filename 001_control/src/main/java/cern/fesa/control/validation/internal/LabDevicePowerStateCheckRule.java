/*
 * Checks that a design class declares the custom type DEVICE_POWER_STATE and that its items carry
 * the six symbols UNKNOWN, ON, OFF, STANDBY, POWER_DOWN and POWER_UP once each. Severity comes
 * from the current release environment, and all custom type names are collected for a final
 * existence check. Each DEVICE_POWER_STATE is scanned for its element children with two separate
 * counts: all items, and items whose symbol is allowed; each count drives its own message. Other
 * entities get an empty list, and an exception is logged with the issues found so far returned.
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
 * FESA Control Room Class rule for the design class. The operational classes must have: CUSTOM_TYPE DEVICE_POWER_STATE
 * <p/>
 * Example: <code>
 <CUSTOM_TYPE name="DEVICE_POWER_STATE">
 <ITEM constant="0" name="Power Up" symbol="POWER_UP"/>
 <ITEM constant="1" name="Power Down" symbol="POWER_DOWN"/>
 <ITEM constant="2" name="Unknown" symbol="UNKNOWN"/>
 <ITEM constant="3" name="On" symbol="ON"/>
 <ITEM constant="4" name="Standby" symbol="STANDBY"/>
 <ITEM constant="5" name="Off" symbol="OFF"/>
 </CUSTOM_TYPE>
 </code>
 * <p/>
 * If the project is in production state, this is an error, otherwise a warning.
 */
public class LabDevicePowerStateCheckRule implements ValidationRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(LabDevicePowerStateCheckRule.class);

    @Override
    public List<FesaDocumentError> execute(final File projectPath, final FesaEntity entity) {
        final List<FesaDocumentError> issues = new LinkedList<>();
        try {
            if (entity instanceof DesignClass) {
                final DesignClass design = (DesignClass) entity;
                final ReleaseManager releaseManager = ServiceLocator.getService(ReleaseManager.class);
                final String state = releaseManager.getCurrentReleaseEnvironment().getName();

                // "Production", "inUse" or the LabParameters flag make every issue of this run an
                // ERROR; otherwise issues stay WARNINGs.
                FesaDocumentError.ErrorLevel level = FesaDocumentError.ErrorLevel.WARNING;
                if (state.equals("Production") || state.equals("inUse")
                        || LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL) {
                    level = FesaDocumentError.ErrorLevel.ERROR;
                }

                // Collects every custom type's name so the existence check after the loop can run.
                final List<String> customTypeElementNames = new ArrayList<String>();
                final List<Element> customTypeElements = design.getCustomTypeElements();
                for (final Element customTypeElement : customTypeElements) {

                    final String customTypeElementName = customTypeElement.getAttribute("name");
                    customTypeElementNames.add(customTypeElementName);

                    if (customTypeElementName.equals("DEVICE_POWER_STATE")) {
                        final List<String> allowedSymbolNames = new ArrayList<String>();
                        allowedSymbolNames.add("UNKNOWN");
                        allowedSymbolNames.add("ON");
                        allowedSymbolNames.add("OFF");
                        allowedSymbolNames.add("STANDBY");
                        allowedSymbolNames.add("POWER_DOWN");
                        allowedSymbolNames.add("POWER_UP");

                        // Counts every element child, including items without attributes, so it
                        // can reach 6 while nofAllowedSymbolNames stays lower.
                        int nofItems = 0;
                        // Counts items whose symbol is one of the six; a duplicated allowed symbol
                        // counts twice.
                        int nofAllowedSymbolNames = 0;
                        final List<String> symbolNames = new ArrayList<String>();
                        if (customTypeElement.hasChildNodes()) {
                            final NodeList nodes = customTypeElement.getChildNodes();

                            for (int i = 0; i < nodes.getLength(); i++) {
                                final Node node = nodes.item(i);
                                if (node instanceof Element) {
                                    nofItems++;
                                    if (node.hasAttributes()) {
                                        // A missing symbol reads as the empty string, which is
                                        // recorded but never counted as allowed.
                                        final String attrName = ((Element) node).getAttribute("symbol");
                                        if (allowedSymbolNames.contains(attrName)) {
                                            nofAllowedSymbolNames++;
                                        }
                                        symbolNames.add(attrName);
                                    }
                                }
                            }
                        }

                        // Example: four items give nofItems 4 and this message. More than six
                        // items pass this check and are left to the symbol check below.
                        if (nofItems < 6) {
                            // The message is added only while the shared issues list is still
                            // empty in this run, so a later DEVICE_POWER_STATE with too few items
                            // gets no copy of it once any earlier issue exists.
                            if (issues.isEmpty()) {
                                final String message = "Operational class designs: the DEVICE_POWER_STATE must "
                                        + "have six items (UNKNOWN, ON, OFF, STANDBY, POWER_DOWN, POWER_UP).";
                                issues.add(new FesaDocumentError(level, message, -1, -1, XmlUtils
                                        .xPathFromNode(customTypeElement)));
                            }
                        }

                        // Exactly 6 matches are required, with every symbol among them. For
                        // example, five items give both messages, seven items with one duplicated
                        // symbol give 7, and six with one symbol twice lack another; all are reported.
                        if (nofAllowedSymbolNames != 6 || !symbolNames.containsAll(allowedSymbolNames)) {
                            final String message = "Operational class designs: the DEVICE_POWER_STATE must "
                                    + "contain the symbols UNKNOWN, ON, OFF, STANDBY, POWER_DOWN, POWER_UP once.";
                            issues.add(new FesaDocumentError(level, message, -1, -1, XmlUtils
                                    .xPathFromNode(customTypeElement)));
                        }
                    }
                }

                // This issue has no location, since no element exists to point at; a design with
                // no custom types gets only this message.
                if (!customTypeElementNames.contains("DEVICE_POWER_STATE")) {
                    final String message = "Operational class designs: the custom type DEVICE_POWER_STATE "
                            + "must exist in the design.";
                    issues.add(new FesaDocumentError(level, message, -1, -1, null));
                }

            }
        } catch (final Exception e) {
            LOGGER.error("Could not apply GSI device status state item validation rule: " + e.getMessage());
        }
        return issues;
    }

    @Override
    public boolean fix(final File projectPath, final FesaEntity entity) {
        // No possible fix
        return false;
    }
}
